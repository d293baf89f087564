// Stand-in for java.rmi.activation.ActivateFailedException, which Java 17 removed while Apache River still loads it.
package java.rmi.activation;

public class ActivateFailedException extends java.rmi.RemoteException {
}
