/*
 * Sends a request to a KDC and reads its reply over a socket that the factory picks from the
 * protocol name. The TCP client connects while it is constructed and frames each message with a
 * 4-byte big-endian length. The UDP client resolves the host once and sends each message as one
 * datagram. Both use the same timeout for reads, so receive throws if no reply arrives in time.
 * Callers send, then receive, then close.
 */
package com.ibm.security.krb5.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connection to a KDC: over UDP for the transport "udp", else over TCP with the 4-byte length
 * prefix of RFC 4120 7.2.2.
 */
public abstract class NetClient {

	/**
	 * Upper bound on a TCP reply length, 16 MiB; a larger or negative length prefix is refused
	 * before any buffer is allocated.
	 */
	private static final int MAX_MESSAGE = 1 << 24;

	public static NetClient getInstance(String protocol, String host, int port, int timeout) throws IOException {
		// Any protocol other than udp, in any letter case and including null, gives a TCP client.
		return "udp".equalsIgnoreCase(protocol) ? new UdpClient(host, port, timeout) : new TcpClient(host, port, timeout);
	}

	public abstract void send(byte[] data) throws IOException;

	public abstract byte[] receive() throws IOException;

	public abstract void close() throws IOException;

	private static class TcpClient extends NetClient {

		private final Socket socket = new Socket();

		TcpClient(String host, int port, int timeout) throws IOException {
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
		}

		@Override
		public void send(byte[] data) throws IOException {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}

		@Override
		public byte[] receive() throws IOException {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = in.readInt();
			if (length < 0 || length > MAX_MESSAGE) {
				throw new IOException("Bad reply length " + length);
			}
			byte[] data = new byte[length];
			in.readFully(data);
			return data;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	private static class UdpClient extends NetClient {

		private final DatagramSocket socket = new DatagramSocket();

		private final InetAddress address;

		private final int port;

		UdpClient(String host, int port, int timeout) throws IOException {
			this.address = InetAddress.getByName(host);
			this.port = port;
			socket.setSoTimeout(timeout);
		}

		@Override
		public void send(byte[] data) throws IOException {
			socket.send(new DatagramPacket(data, data.length, address, port));
		}

		@Override
		public byte[] receive() throws IOException {
			// 65535 bytes covers the largest UDP payload; the reply is then trimmed to the length
			// actually received.
			byte[] buffer = new byte[65535];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			byte[] data = new byte[packet.getLength()];
			System.arraycopy(buffer, 0, data, 0, data.length);
			return data;
		}

		@Override
		public void close() {
			socket.close();
		}
	}
}
