/*
 * Non-blocking server that accepts many connections on one selector and exchanges actions with
 * each, framed as a 4-byte big-endian length followed by the serialized bytes. Each channel's
 * state lives in three maps keyed by the channel: its outgoing queue, its pending payload length
 * and its partial buffer. accept() creates all three entries and disconnectClient() removes them.
 * run() calls init() once, then repeats next(), one select round per call, while condition()
 * holds. Subclasses react through clientConnected, recData and clientDisconnected, and reply with
 * sendData().
 */
package com.obsaVia.server;

import com.obsaVia.actions.AAction;
import com.obsaVia.common.DEFINE;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public abstract class AServer implements Runnable {

	private int port;

	// receive and send
	private HashMap<SocketChannel, ArrayList<ByteBuffer>> dataToSend = new HashMap<SocketChannel, ArrayList<ByteBuffer>>();
	/**
	 * -1 means the channel is reading its 4-byte header; any other value is the payload length
	 * expected next.
	 */
	private HashMap<SocketChannel, Integer> lensNextPaquet = new HashMap<SocketChannel, Integer>();
	private HashMap<SocketChannel, ByteBuffer> datas = new HashMap<SocketChannel, ByteBuffer>();
	
	// Net
	private Selector selector;
	private ServerSocketChannel server;

	/**
	 * Lets a caller run init() and next() itself and still call run() later without binding the
	 * port twice.
	 */
	private boolean init = false;
	
	public AServer(int port) {
		this.port = port;
	}

	@Override
	public void run() {

		try {
			if (!init)
			init();
			
			while (next() && condition());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void init() throws IOException {
		this.server = ServerSocketChannel.open();
		this.server.configureBlocking(false);
		this.server.socket().bind(new InetSocketAddress(this.port));
		System.out.println("### Server Listening on " + port + " ###");
		
	    selector = Selector.open();
		this.server.register(selector, SelectionKey.OP_ACCEPT);
		init  = true;
	}
	
	/**
	 * Each path returns true, even a select with no ready key, so condition() is the only way for
	 * run() to stop.
	 */
	public boolean next() throws IOException {
		if (selector.select() == 0)
			return true;
		Set<SelectionKey> readyKeys = selector.selectedKeys();
		Iterator<SelectionKey> iteratorKey = readyKeys.iterator();
		while (iteratorKey.hasNext()) {
			SelectionKey key = iteratorKey.next();

			if (key.isAcceptable()) {
				// Only the listening socket is registered for OP_ACCEPT, so an acceptable key
				// always belongs to it.
				accept(this.server.accept());
			} else if (key.isWritable()) {
				write((SocketChannel) key.channel());
			} else if (key.isReadable()) {
				read((SocketChannel) key.channel());
			} 
			iteratorKey.remove();
		}
		
		return true;
	}
	
	private void accept(SocketChannel client) {
		try {
			client.configureBlocking(false);
			dataToSend.put(client, new ArrayList<ByteBuffer>());
			lensNextPaquet.put(client, -1);
			datas.put(client, null);
			client.register(selector, SelectionKey.OP_READ);
			clientConnected(client);

		} catch (IOException e) {
			disconnectClient(client);
		}
	}

	private void read(SocketChannel client) {
		try {
			// The framing state lives in the maps between events, so it is copied into locals here
			// and written back with put.
			int lenNextPaquet = this.lensNextPaquet.get(client);
			ByteBuffer buffer = datas.get(client);
			if (lenNextPaquet == -1) {
				if (buffer == null) {
					buffer = ByteBuffer.allocate(4);
					datas.put(client, buffer);
				}
				if (client.read(buffer) == -1) {
					disconnectClient(client);
				}
				if (buffer.position() == 4) {
					buffer.position(0);
					this.lensNextPaquet.put(client, buffer.getInt());
					datas.put(client, null);
					// A length that no packet can have ends the connection instead of the allocation.
					if (this.lensNextPaquet.get(client) < 0 || this.lensNextPaquet.get(client) > DEFINE.maxPaquetLength)
						disconnectClient(client);
				}
			}
			else {
				if (buffer == null) {
					buffer = ByteBuffer.allocate(lenNextPaquet);
					datas.put(client, buffer);
				}
				if (client.read(buffer) == -1) {
					disconnectClient(client);
				}
				if (buffer.position() == lenNextPaquet) {
					// Clearing the entry before recData runs means the next frame from this client
					// starts with a fresh 4-byte header buffer.
					datas.put(client, null);
					buffer.position(0);
		            try {
						recData(client, AAction.unserializeAction(buffer.array()));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					this.lensNextPaquet.put(client, -1);
				}
			}
		} catch (IOException e) {
			disconnectClient(client);
		}
	}

	private void write(SocketChannel client) {
		try {
			ArrayList<ByteBuffer> buffers = this.dataToSend.get(client);
			if (!buffers.isEmpty()) {
				if (client.write(buffers.get(0)) == -1) {
					disconnectClient(client);
				}
				if (buffers.get(0).remaining() == 0) {
					buffers.remove(0);
				}
			}

			if (buffers.isEmpty()) {
				// Registering an already registered channel replaces its interest set, so this
				// turns off OP_WRITE until sendData queues more.
				client.register(selector, SelectionKey.OP_READ);
			}
		} catch (IOException e) {
			disconnectClient(client);
		}
	}

	protected void disconnectClient(SocketChannel client) {
		this.dataToSend.remove(client);
		this.lensNextPaquet.remove(client);
		this.datas.remove(client);
		client.keyFor(selector).cancel();
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		clientDisconnected(client);
	}

    /**
     * Only for channels that accept() registered and that are still connected, since the queue is
     * looked up in dataToSend. If the channel is closed, register throws ClosedChannelException
     * and the client is dropped.
     */
    protected void sendData(SocketChannel client, AAction action) {
        try {
            byte[] data = AAction.serializeAction(action);
            ByteBuffer serialize = ByteBuffer.wrap(data);
            ByteBuffer buffer = ByteBuffer.allocate(4 + serialize.capacity());
            buffer.putInt(serialize.capacity());
            serialize.position(0);
            buffer.put(serialize);
            // Flipped once, so that a partial write goes on where it stopped.
            buffer.flip();
            dataToSend.get(client).add(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        try {
			client.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		} catch (ClosedChannelException e) {
			disconnectClient(client);
		}
    }

    protected abstract void clientConnected(SocketChannel client);

    protected abstract void clientDisconnected(SocketChannel client);

    protected abstract void recData(SocketChannel client, AAction action);
    
    /**
     * Checked after every select round; the default keeps the server running indefinitely.
     */
    protected boolean condition() {
    	return true;
    }
}
