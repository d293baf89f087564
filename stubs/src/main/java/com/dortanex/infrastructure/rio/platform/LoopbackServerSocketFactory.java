// Part of the stand-in for the Rio platform: River's server sockets bind the loopback address alone.
package com.dortanex.infrastructure.rio.platform;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

public class LoopbackServerSocketFactory extends ServerSocketFactory {

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
		return new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
	}

	// The endpoints that River compares hold a factory each: equal factories make equal endpoints.
	@Override
	public boolean equals(Object other) {
		return other instanceof LoopbackServerSocketFactory;
	}

	@Override
	public int hashCode() {
		return LoopbackServerSocketFactory.class.hashCode();
	}
}
