// Stand-in for java.rmi.activation.ActivationID, which Java 17 removed while Apache River still loads it.
package java.rmi.activation;

public class ActivationID implements java.io.Serializable {
}
