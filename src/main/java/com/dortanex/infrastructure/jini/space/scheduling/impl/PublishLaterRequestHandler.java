/*
 * Takes PublishLaterRequestEntry entries from a JavaSpace and writes the entry each one carries
 * back into the space after a delay. start runs two jobs, in order, on a single-thread executor.
 * The first re-schedules any ActivelyScheduledEventPublication markers already in the space. The
 * second loops, taking requests and writing a marker for each under the same transaction before
 * scheduling a delayed task. Each task later takes its marker back by id and writes the carried
 * entry in one transaction, so markers left in the space are what a later start recovers. The
 * space and transaction utility associations come in through the setters; stop shuts down both
 * executors, which ends the loops.
 */
package com.dortanex.infrastructure.jini.space.scheduling.impl;

import com.dortanex.infrastructure.jini.space.RetryDelayer;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.LeaseTimeCalculator;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.EntryAsylum;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.impl.FileDumpEntryAsylum;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.infrastructure.jini.transactions.TransactionUtility;
import com.dortanex.infrastructure.rio.Associations;

import java.io.IOException;
import java.rmi.UnmarshalException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jini.core.entry.Entry;
import net.jini.core.entry.UnusableEntryException;
import net.jini.core.transaction.Transaction;
import net.jini.space.JavaSpace05;
import net.jini.space.MatchSet;

import org.rioproject.associations.Association;
import org.rioproject.bean.PostUnAdvertise;
import org.rioproject.bean.PreAdvertise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishLaterRequestHandler {

  /**
   * Both jobs go to one single-thread executor, so recovery finishes before the first new request
   * is taken. The calling thread returns as soon as they are submitted.
   */
  @PreAdvertise
  public void start() {
    logger.debug("Starting");

    // Runs the delayed publication tasks; a task that keeps retrying holds one of the five threads
    // until it succeeds or the pool shuts down.
    scheduling = Executors.newScheduledThreadPool(5);
    executorService = Executors.newSingleThreadExecutor();

    executorService.submit(new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        try {
          logger.debug("Looking for previously scheduled tasks (shutdown/crash recovery)");
          ActivelyScheduledEventPublication template = new ActivelyScheduledEventPublication();
          int recoveredCount = 0;

          // If the space is not usable at this point, no markers are re-scheduled and the
          // recovered count stays 0.
          if (!executorService.isShutdown() && Associations.usable(space)) {
            // Reads every matching marker without removing it and outside any transaction. Each
            // marker stays in the space until its rescheduled task takes it.
            MatchSet scheduleEntries = space.getService().contents(Collections.singletonList(template), null, Long.MAX_VALUE, Long.MAX_VALUE);

            for (Entry next = scheduleEntries.next(); next != null; next = scheduleEntries.next()) {
              ActivelyScheduledEventPublication scheduledTask = (ActivelyScheduledEventPublication) next;
              recoveredCount++;
              logger.debug("Found ActivelyScheduledEventPublication " + scheduledTask.scheduleRequestId + ", re-scheduling ");
              // The delay is recomputed from now. A writeAt already in the past fires at once,
              // while a writeAfterMS of 5000 waits a full 5000 ms again after the restart.
              schedule(scheduledTask);
            }
          }

          if (recoveredCount > 0) {
            logger.info("Shutdown/crash recovery complete (recovered " + recoveredCount + " schedules)");
          } else {
            logger.debug("Shutdown/crash recovery complete (recovered " + recoveredCount + " schedules)");
          }
        } catch (Exception e) {
          // Any exception ends recovery early; markers already re-scheduled keep their tasks.
          logger.error("Shutdown/crash recovery failed", e);
        }
        return null;
      }
    });

    executorService.submit(new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        logger.debug("Start processing of Scheduling requests");
        RetryDelayer retryDelayer = new RetryDelayer();

        PublishLaterRequestEntry template = new PublishLaterRequestEntry();
        // The loop stops taking requests once the executor is shut down or either association
        // stops being usable, and it does not resume until start runs again.
        while (!executorService.isShutdown() && Associations.usable(transactionUtility, space)) {
          try {
            // Each pass has its own transaction, so the take and the marker write succeed or roll
            // back together. An abort returns the request to the space.
            Transaction transaction = transactionUtility.getService().createNewTransaction(Long.MAX_VALUE).transaction;
            try {
              // Waits up to 5000 ms. A null result only means nothing arrived, so the transaction
              // is aborted and the loop polls again.
              PublishLaterRequestEntry request = (PublishLaterRequestEntry) space.getService().take(template, transaction, 5000);
              if (request != null) {
                if (logger.isDebugEnabled())
                  logger.debug("Received scheduling request: " + request);
                // The marker is keyed by request.id, which the scheduled task matches through
                // scheduleRequestId.
                ActivelyScheduledEventPublication scheduleInfo = new ActivelyScheduledEventPublication(request, request.id);
                // An unlimited lease keeps the marker in the space however long the delay is, and
                // across restarts of this handler.
                space.getService().write(scheduleInfo, transaction, Long.MAX_VALUE);
                if (logger.isDebugEnabled())
                  logger.debug("Published schedule info: " + scheduleInfo);
                schedule(scheduleInfo);
                transaction.commit();
              } else {
                try {
                  transaction.abort();
                } catch (Exception ignored) {
                }
              }
            } catch (UnusableEntryException e) {
              // The entry cannot be deserialized, so a retry would fail the same way. The asylum
              // receives it, and the commit removes the request from the space for good instead of
              // returning it.
              logger.error("Permanently failed to process PublishLaterRequestEntry (UnusableEntryException)");

              asylum.commitBecauseOf(e);
              try {
                transaction.commit();
              } catch (Exception ignored) {
              }
            } catch (Exception e) {
              // This exact chain of causes is treated as an interrupt of the blocking take and
              // only warned about; every other failure is logged as an error.
              if (e instanceof UnmarshalException && e.getCause() != null && e.getCause() instanceof IOException && e.getCause().getCause() != null && e.getCause().getCause() instanceof InterruptedException) {
                logger.warn("Processing has been interrupted");
              } else {
                logger.error("Failed to process PublishLaterRequestEntry (rolling back transaction)", e);
              }

              // The abort puts the taken request back in the space, and no marker remains for it.
              transaction.abort();
              retryDelayer.indicateRetry();
            }
          } catch (Exception e) {
            // Reached when creating the transaction fails, or when the abort in the handler above
            // throws.
            logger.error("Transaction failed, failed to process PublishLaterRequestEntry", e);
            retryDelayer.indicateRetry();
          }
        }
        logger.debug("Request processing complete (shutdown)");
        return null;
      }
    });

    logger.info("Started");
  }

  private String render(Object[] stuff) {
    if (stuff == null || stuff.length == 0) {
      return "(unknown)";
    } else {
      return Arrays.asList(stuff).toString();
    }
  }

  private void schedule(final ActivelyScheduledEventPublication scheduleInfo) {
    if (logger.isTraceEnabled()) {
      logger.trace("Start scheduling of: " + scheduleInfo);
    }
    // Without a request there is nothing to time. The marker is left in the space, and no task is
    // created for it.
    if (scheduleInfo.scheduleRequest == null) {
      logger.warn(scheduleInfo + " contains no scheduleRequest, ignoring");
    } else {
      PublishLaterRequestEntry request = scheduleInfo.scheduleRequest;
      long delayInMs = calculateDelayTo(request);
      logger.debug("Scheduling to publish after " + delayInMs + "ms");
      Callable<Object> task = new Callable<Object>() {
        @Override
        public Object call() throws Exception {
          RetryDelayer retryDelayer = new RetryDelayer();
          // Also set when there turns out to be nothing to publish, so the loop below ends.
          boolean published = false;
          // Repeats until a publication commits, the marker is found gone or the scheduler is shut
          // down.
          do {
            logger.trace("Publishing previously-scheduled entry: " + scheduleInfo.scheduleRequestId);
            try {
              // Each attempt uses a fresh transaction, so a failed attempt leaves the marker in
              // place for the next one.
              Transaction transaction = transactionUtility.getService().createNewTransaction(Long.MAX_VALUE).transaction;
              try {
                ActivelyScheduledEventPublication template = new ActivelyScheduledEventPublication();
                template.scheduleRequestId = scheduleInfo.scheduleRequestId;

                // The marker is taken in the same transaction that writes the entry. The entry
                // therefore becomes visible only when the marker is removed, and a rollback
                // restores the marker without publishing.
                ActivelyScheduledEventPublication scheduleInfoFromSpace = (ActivelyScheduledEventPublication) space.getService().takeIfExists(template, transaction, 5000);

                // No marker matched within 5000 ms.
                if (scheduleInfoFromSpace == null) {
                  try {
                    transaction.abort();
                  } catch (Exception ignored) {
                  }
                  // The marker never appeared or was taken elsewhere: there is nothing to publish.
                  published = true;
                } else {
                  if (logger.isDebugEnabled()) {
                    logger.debug("Retrieved schedule info to confirm publication: " + scheduleInfoFromSpace);
                  }
                  if (scheduleInfoFromSpace != null) {   // means it's still active
                    if (scheduleInfoFromSpace.scheduleRequest != null && scheduleInfoFromSpace.scheduleRequest.entry != null) {
                      // The lease for the published entry comes from the entry itself, not from
                      // the marker's unlimited lease. An entry that expired while it waited is
                      // dropped with its marker.
                      long leaseTime = LeaseTimeCalculator.calculateLeaseTime(scheduleInfoFromSpace.scheduleRequest.entry);
                      // A lease time of 0 or below means nothing is written, yet the marker is
                      // still taken and removed by the commit below.
                      if (leaseTime > 0) {
                        space.getService().write(scheduleInfoFromSpace.scheduleRequest.entry, transaction, leaseTime);
                        logger.debug("PublishLaterRequestHandler: wrote to space -> " + renderSpaceObject(scheduleInfoFromSpace.scheduleRequest.entry) + " (lease for " + leaseTime + "ms)");
                      } else {
                        logger.warn("ActivelyScheduledEventPublication " + template.scheduleRequestId + " holds an entry that has expired, not publishing it: " + renderSpaceObject(scheduleInfoFromSpace.scheduleRequest.entry));
                      }
                    } else {
                      logger.warn("ActivelyScheduledEventPublication " + template.scheduleRequestId + " contained no entry to write, ignoring");
                    }
                  } else {
                    logger.warn("ActivelyScheduledEventPublication " + template.scheduleRequestId + " no longer present, not going to publish: " + scheduleInfo.scheduleRequest.entry);
                  }
                  // Commits in every branch above, so a marker with no entry, or with an expired
                  // entry, is removed and not retried.
                  transaction.commit();

                  published = true;
                }
              } catch (Exception e) {
                logger.error("Failed to publish scheduled entry " + scheduleInfo.scheduleRequestId, e);
                // The abort returns the marker to the space for the next pass of the loop.
                transaction.abort();
                retryDelayer.indicateRetry();
              }
            } catch (Exception e) {
              logger.error("Transaction failed, failed to publish scheduled entry", e);
              retryDelayer.indicateRetry();
            }
          } while (!published && !scheduling.isShutdown());
          return null;
        }
      };
      // Runs once after the delay; any retries loop inside the task and are not rescheduled.
      scheduling.schedule(task, delayInMs, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Returns milliseconds from now, never negative. With only writeAfterMS, that value is used (a
   * value of -200 gives 0). With only writeAt, the time left until it is used. With both, the
   * sooner wins: writeAfterMS 3000 and writeAt 10 s away give 3000. With neither, the result is 0.
   */
  private long calculateDelayTo(PublishLaterRequestEntry request) {
    if (logger.isTraceEnabled()) {
      logger.trace("Calculating delay to: " + request);
    }
    if (request.writeAfterMS != null && request.writeAt == null) {
      return Math.max(0, request.writeAfterMS);
    } else if (request.writeAfterMS == null && request.writeAt != null) {
      // Both values are milliseconds since the epoch; writeAt is converted through its
      // getTime().getTime().
      long now = Calendar.getInstance().getTime().getTime();
      long scheduleTime = request.writeAt.getTime().getTime();
      return Math.max(0, scheduleTime - now);
    } else if (request.writeAfterMS != null && request.writeAt != null) {
      logger.warn("PublishLaterRequestEntry ambiguously specifies both writeAfterMS and writeAt, picking nearest");
      long now = Calendar.getInstance().getTime().getTime();
      long scheduleTime = request.writeAt.getTime().getTime();
      long timeToWriteAt = Math.max(0, scheduleTime - now);
      long timeToWriteAfter = Math.max(0, request.writeAfterMS);
      return Math.max(0, Math.min(timeToWriteAt, timeToWriteAfter));
    } else {
      return 0;
    }
  }

  /**
   * Interrupts running work and drops tasks still waiting. Their markers stay in the space, so the
   * recovery in the next start picks them up.
   */
  @PostUnAdvertise
  public void stop() {
    logger.debug("Stopping");
    if (executorService != null && !executorService.isShutdown()) {
      executorService.shutdownNow();
    }
    if (scheduling != null && !scheduling.isShutdown()) {
      scheduling.shutdownNow();
    }
    logger.info("Stopped");
  }

  public void setSpace(Association<JavaSpace05> space) {
    this.space = space;
    logger.trace("Received handle to space: " + space);
  }

  public void setTransactionUtility(Association<TransactionUtility> transactionUtility) {
    this.transactionUtility = transactionUtility;
    logger.trace("Received handle to transactionUtility: " + transactionUtility);
  }

  /**
   * space logging helper method
   *
   * @param fromSpace from space
   * @return string value
   */
  private String renderSpaceObject(Entry fromSpace) {
    // Adds the simple class name in front when toString does not already begin with it. An entry
    // of class X whose toString is "{a=1}" renders as "X {a=1}"; null renders as null.
    if (fromSpace != null) {
      String data = fromSpace.toString();
      String dataClassName = fromSpace.getClass().getSimpleName();
      if (!data.startsWith(dataClassName)) {
        data = dataClassName + " " + data;
      }
      return data;
    } else {
      return null;
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(PublishLaterRequestHandler.class);

  private Association<TransactionUtility> transactionUtility;

  private Association<JavaSpace05> space;
  /**
   * Created in start; runs the delayed tasks made by schedule, and its shutdown state ends their
   * retry loops.
   */
  private ScheduledExecutorService scheduling;
  /**
   * Runs recovery and then the request loop; its shutdown state is the loop's main stop condition.
   */
  private ExecutorService executorService;

  /**
   * Receives the UnusableEntryException from the request loop before that transaction is
   * committed.
   */
  private EntryAsylum asylum = new FileDumpEntryAsylum();
}
