// Stand-in for java.rmi.activation.ActivationGroup, which Java 17 removed while Apache River still loads it.
package java.rmi.activation;

public abstract class ActivationGroup {
}
