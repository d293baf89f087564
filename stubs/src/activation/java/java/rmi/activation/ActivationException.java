// Stand-in for java.rmi.activation.ActivationException, which Java 17 removed while Apache River still loads it.
package java.rmi.activation;

public class ActivationException extends Exception {
}
