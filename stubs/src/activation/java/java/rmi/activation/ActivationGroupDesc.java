// Stand-in for java.rmi.activation.ActivationGroupDesc, which Java 17 removed while Apache River still loads it.
package java.rmi.activation;

public final class ActivationGroupDesc implements java.io.Serializable {
}
