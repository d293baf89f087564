// Stand-in for java.rmi.activation.ActivationDesc, which Java 17 removed while Apache River still loads it.
package java.rmi.activation;

public final class ActivationDesc implements java.io.Serializable {
}
