// Stand-in for java.rmi.activation.ActivationSystem, which Java 17 removed while Apache River still loads it.
package java.rmi.activation;

public interface ActivationSystem extends java.rmi.Remote {
}
