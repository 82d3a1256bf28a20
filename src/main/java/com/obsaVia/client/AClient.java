/*
 * Runs one non-blocking connection to a server and exchanges actions, each framed as a 4-byte
 * big-endian length followed by the serialized bytes. run() connects, calls connectedToServer(),
 * then loops on the selector until the channel closes, handing writable keys to write() and
 * readable ones to read(). sendData() queues frames in dataToSend and turns on write interest.
 * write() drains that queue in order and goes back to read-only interest once it is empty. read()
 * builds one frame at a time in lenNextPaquet and data and hands each decoded action to recData().
 */
package com.obsaVia.client;

import com.obsaVia.actions.AAction;
import com.obsaVia.common.DEFINE;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public abstract class AClient {

	private String host;
	private int port;
	private Selector selector;

	private ArrayList<ByteBuffer> dataToSend = new ArrayList<ByteBuffer>();
	private SocketChannel server;

	/**
	 * -1 means the 4-byte header is being read; any other value is the payload length still being
	 * collected into data.
	 */
	private int lenNextPaquet = -1;
	private ByteBuffer data = null;
	
	public AClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void run() throws IOException {

		this.server = SocketChannel.open();
		this.server.configureBlocking(false);
		this.server.connect(new InetSocketAddress(this.host,
				this.port));
		this.selector = Selector.open();
		server.register(selector, SelectionKey.OP_READ);
		while (!server.finishConnect());
		connectedToServer();
		while (server.isOpen()) {
			if (selector.select() == 0)
				continue;
			Set<SelectionKey> readyKeys = selector.selectedKeys();
			Iterator<SelectionKey> iteratorKey = readyKeys.iterator();
			while (iteratorKey.hasNext()) {
				SelectionKey key = iteratorKey.next();

				// Writable is tested first, so a key that is both writable and readable is only
				// written in this round and is read on a later select.
				if (key.isWritable()) {
					write((SocketChannel) key.channel());
				} else if (key.isReadable()) {
					read((SocketChannel) key.channel());
				} 
				iteratorKey.remove();
			}
		}
	}

	private void write(SocketChannel server) {
		try {
			if (!dataToSend.isEmpty()) {
				if (server.write(dataToSend.get(0)) == -1) {
					disconnectServer();
				}
				// A partly written buffer stays at the head of the queue, and the next writable
				// event resumes from its position.
				if (dataToSend.get(0).remaining() == 0) {
					dataToSend.remove(0);
				}
			}

			if (dataToSend.isEmpty()) {
				server.register(selector, SelectionKey.OP_READ);
			}
		}
		catch (IOException e) {
			disconnectServer();
		}
	}

	private void read(SocketChannel server) {
		try {
			if (lenNextPaquet == -1) {
				if (data == null)
					data = ByteBuffer.allocate(4);
				if (server.read(data) == -1) {
					disconnectServer();
				}
				if (data.position() == 4) {
					data.position(0);
					lenNextPaquet = data.getInt();
					data = null;
					// A length that no packet can have ends the connection instead of the allocation.
					if (lenNextPaquet < 0 || lenNextPaquet > DEFINE.maxPaquetLength)
						disconnectServer();
				}
			}
			else {
				if (data == null)
					data = ByteBuffer.allocate(lenNextPaquet);
				if (server.read(data) == -1) {
					disconnectServer();
				}
				// Deserialization starts only once the buffer holds exactly lenNextPaquet bytes.
				// For example, a frame with header 120 is decoded after 120 payload bytes, however
				// many reads that takes. A length of 0 gives an empty stream, whose IOException
				// disconnects.
				if (data.position() == lenNextPaquet) {
					data.position(0);
		            try {
						recData(AAction.unserializeAction(data.array()));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					data = null;
					lenNextPaquet = -1;
				}
			}
		} catch (IOException e) {
			disconnectServer();
		}
	}

	protected void disconnectServer() {
		// After close, isOpen() becomes false, so the loop in run() ends after the current batch
		// of keys.
		server.keyFor(selector).cancel();
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		serverDisconnected();
	}
	
    protected void sendData(AAction action) throws ClosedChannelException {
        try {
            byte[] data = AAction.serializeAction(action);
            ByteBuffer serialize = ByteBuffer.wrap(data);
            ByteBuffer buffer = ByteBuffer.allocate(4 + serialize.capacity());
            buffer.putInt(serialize.capacity());
            serialize.position(0);
            buffer.put(serialize);
            // Flipped once, so that a partial write goes on where it stopped.
            buffer.flip();
            dataToSend.add(buffer);
            server.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected abstract void connectedToServer();

    protected abstract void recData(AAction action);

    protected abstract void serverDisconnected();
}
