/*
 * Stores and retrieves approval process state through JPA, answering each taken request with a
 * single response entry created in the request's context. startUp must run first: it builds the
 * shared EntityManagerFactory for the persistence unit "approval" from the configured JDBC and
 * provider settings, and shutdown closes that factory. Each handler opens its own EntityManager
 * from the factory and closes it on success. On any exception, the handler reports failure on the
 * response and passes the manager to close, which rolls back an open transaction.
 */
package com.dortanex.approval.engine.impl.storage;

import com.dortanex.approval.engine.impl.director.state.ApprovalProcessStateEntry;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.spi.PersistenceUnitTransactionType;

import net.jini.core.entry.Entry;
import net.jini.core.transaction.server.TransactionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalStorage {

    /**
     * Persists the state entry in its own resource-local transaction and answers with a
     * StoreApprovalConfirmation. Any exception, including one from begin, persist or commit, turns
     * into a failed response instead of escaping.
     */
    public Set<Entry> handleStoreApprovalStateRequest( @Take StoreApprovalRequest storeApprovalRequest ) {
        Set<Entry> outputs = new HashSet<>();
        StoreApprovalResponse storeApprovalResponse = Contextually.create( StoreApprovalResponse.class, storeApprovalRequest );
        EntityManager entityManager = null;

        try {
            logger.debug( "Creating JPA entity manager from factory "+entityManagerFactory );

            // A fresh manager for each request, so no persistence context is shared between calls.
            entityManager = entityManagerFactory.createEntityManager();

            logger.debug( "Storing entity, transaction = "+entityManager.getTransaction() );
            entityManager.getTransaction().begin();
            entityManager.persist( storeApprovalRequest.approvalProcessStateEntry );
            entityManager.getTransaction().commit();
            logger.debug( "Entity stored: "+storeApprovalRequest.sourceProcess );
            // Reached only after a successful commit; if commit throws, the open transaction is
            // rolled back instead by close in the catch block.
            entityManager.close();

            StoreApprovalConfirmation storeApprovalConfirmation = new StoreApprovalConfirmation();

            storeApprovalResponse.succeededWith( storeApprovalConfirmation );
        } catch ( Exception e ) {
            logger.error( "There was a problem storing (to persistent storage) approval with id " + storeApprovalRequest.approvalProcessStateEntry.id, e );
            storeApprovalResponse.failedWith( "There was a problem storing (to persistent storage) approval with id " + storeApprovalRequest.approvalProcessStateEntry.id );
            close( entityManager );
        }

        outputs.add( storeApprovalResponse );
        return outputs;
    }

    /**
     * Looks the state up by primary key approvalId without starting a transaction. A missing row
     * yields a refusal citing the KnownApproval precondition, while an exception yields a failure.
     */
    public Set<Entry> handleRetrieveApprovalStateRequest( @Take RetrieveApprovalRequest retrieveApprovalRequest ) {
        Set<Entry> outputs = new HashSet<>();
        RetrieveApprovalResponse retrieveApprovalResponse = Contextually.create( RetrieveApprovalResponse.class, retrieveApprovalRequest );
        EntityManager entityManager = null;

        try {
            logger.debug( "Creating JPA entity manager from factory "+entityManagerFactory );

            entityManager = entityManagerFactory.createEntityManager();

            logger.debug( "Retrieving entity, transaction = "+entityManager.getTransaction() );
            ApprovalProcessStateEntry approvalProcessStateEntry = entityManager.find( ApprovalProcessStateEntry.class, retrieveApprovalRequest.approvalId );

            logger.debug( "Entity approvalProcessStateEntry: " + approvalProcessStateEntry );
            // Closed before the outcome is chosen; the found entity is still passed on to the
            // response after that.
            entityManager.close();

            if ( approvalProcessStateEntry == null ) {
                retrieveApprovalResponse.refusedWith( "Unknown Approval", RetrieveApprovalPreCondition.KnownApproval );
            } else
                retrieveApprovalResponse.succeededWith( approvalProcessStateEntry );
        } catch ( Exception e ) {
            // Only the response records this failure; the exception itself is not logged on this
            // path.
            retrieveApprovalResponse.failedWith( "There was a problem retrieving (from persistent storage) approval with id "+retrieveApprovalRequest.approvalId );
            close( entityManager );
        }

        outputs.add( retrieveApprovalResponse );
        return outputs;
    }

    /**
     * After a failure: rolls back the transaction that is still open and closes the manager.
     */
    private void close( EntityManager entityManager ) {
        // entityManager is still null when createEntityManager itself threw, and already closed
        // when the failure came after the handler's own close call, so both cases skip the
        // cleanup.
        if ( entityManager != null && entityManager.isOpen() ) {
            if ( entityManager.getTransaction().isActive() ) entityManager.getTransaction().rollback();
            entityManager.close();
        }
    }

    /**
     * Reads the fields filled by the parameter setters, so those setters must run before it.
     * RESOURCE_LOCAL matters because JPA allows getTransaction, which both handlers call, only on
     * resource-local managers. The map entries override the matching settings of the "approval"
     * unit, and the two eclipselink keys take effect when EclipseLink is the provider.
     */
    @PostConstruct
    public void startUp() {
        try {
            logger.info( "Creating JPA entity manager factory" );
            Map<String, String> properties = new HashMap<>();
            properties.put( "javax.persistence.transactionType", PersistenceUnitTransactionType.RESOURCE_LOCAL.name() );
            properties.put( "javax.persistence.jdbc.driver", jdbcDriverValue );
            properties.put( "javax.persistence.jdbc.url", jdbcUrlValue );
            properties.put( "javax.persistence.jdbc.user", jdbcUserValue );
            properties.put( "javax.persistence.jdbc.password", jdbcPasswordValue );
            properties.put( "javax.persistence.validation.mode", persistenceValidationModeValue );
            properties.put( "eclipselink.ddl-generation", ddlGenerationStrategyValue );
            properties.put( "eclipselink.logging.level", jdbcLoggingLevelValue );

            entityManagerFactory = Persistence.createEntityManagerFactory( "approval", properties );
            logger.info( "Created JPA entity manager factory" );
        } catch ( Exception e ) {
            logger.error( "Problem creating entity manager factory", e );
            // Rethrown so the failure reaches the caller of startUp instead of being swallowed.
            // This compiles without a throws clause because the try body throws only unchecked
            // exceptions.
            throw e;
        }
    }

    @PreDestroy
    public void shutdown() {
        // After this, a handler call gets an IllegalStateException from createEntityManager, which
        // its catch block turns into a failed response.
        entityManagerFactory.close();
    }

    public String getJdbcDriverValue() {
        return jdbcDriverValue;
    }

    /**
     * Each required parameter is bound under the given name and replaces the field's initial
     * value.
     */
    @Parameter( name="JDBC_DRIVER", required = true )
    public void setJdbcDriverValue( String jdbcDriverValue ) {
        this.jdbcDriverValue = jdbcDriverValue;
    }

    public String getJdbcUrlValue() {
        return jdbcUrlValue;
    }

    @Parameter( name="JDBC_URL", required = true )
    public void setJdbcUrlValue( String jdbcUrlValue ) {
        this.jdbcUrlValue = jdbcUrlValue;
    }

    public String getJdbcUserValue() {
        return jdbcUserValue;
    }

    @Parameter( name="JDBC_USER", required = true )
    public void setJdbcUserValue( String jdbcUserValue ) {
        this.jdbcUserValue = jdbcUserValue;
    }

    public String getJdbcPasswordValue() {
        return jdbcPasswordValue;
    }

    @Parameter( name="JDBC_PASSWORD", required = true )
    public void setJdbcPasswordValue( String jdbcPasswordValue ) {
        this.jdbcPasswordValue = jdbcPasswordValue;
    }

    public String getJdbcLoggingLevelValue() {
        return jdbcLoggingLevelValue;
    }

    @Parameter( name="JDBC_LOGGING_LEVEL", required = true )
    public void setJdbcLoggingLevelValue( String jdbcLoggingLevelValue ) {
        this.jdbcLoggingLevelValue = jdbcLoggingLevelValue;
    }

    public String getPersistenceValidationModeValue() {
        return persistenceValidationModeValue;
    }

    /**
     * Bound under the name VALIDTION_MODE exactly as written, so configuration must use this exact
     * name.
     */
    @Parameter( name = "VALIDTION_MODE", required = true )
    public void setPersistenceValidationModeValue( String persistenceValidationModeValue ) {
        this.persistenceValidationModeValue = persistenceValidationModeValue;
    }

    public String getDdlGenerationStrategyValue() {
        return ddlGenerationStrategyValue;
    }

    @Parameter( name = "DDL_GENERATION_STRATEGY", required = true )
    public void setDdlGenerationStrategyValue( String ddlGenerationStrategyValue ) {
        this.ddlGenerationStrategyValue = ddlGenerationStrategyValue;
    }

    public EntityManagerFactory getEntityManagerFactory() {
        return entityManagerFactory;
    }

    /**
     * Initial values, replaced by the matching setters, that startUp copies unchanged into the JPA
     * property map.
     */
    private String jdbcDriverValue = "org.postgresql.Driver";
    private String jdbcUrlValue = "jdbc:postgresql://localhost:5432/approval";
    private String jdbcUserValue = "postgres";
    private String jdbcPasswordValue = "CHANGE_ME";
    private String jdbcLoggingLevelValue = "INFO";
    private String persistenceValidationModeValue = "NONE";
    private String ddlGenerationStrategyValue = "create-or-extend-tables";
    /**
     * Shared by both handlers; null until startUp succeeds.
     */
    private EntityManagerFactory entityManagerFactory;
    private TransactionManager transactionManager;
    private static final Logger logger = LoggerFactory.getLogger( ApprovalStorage.class );
}
