// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: carries the local
// publications to the peer nodes, one UDP datagram each, and adds what the peers send to the cache.
// No forwarding, no fragmentation.
package casa.dodwan.transmission;

import casa.dodwan.cache.Cache;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;
import casa.dodwan.message.Message;
import casa.dodwan.pubsub.PubSubListener;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class TransmissionService extends Service implements PubSubListener {

	private static final int MAX_DATAGRAM = 65507;

	private Cache cache_;
	private Environment environment_;
	private DatagramSocket socket_ = null;
	private int port_;
	private List<InetSocketAddress> peers_ = new ArrayList<InetSocketAddress>();

	/**
	 * Listens on dodwan.port, unless it is 0, and sends to dodwan.peers.
	 */
	public TransmissionService(Cache cache, Environment environment) throws Exception {
		cache_ = cache;
		environment_ = environment;
		port_ = DodwanEnvironment.getInstance().port;
		for (String peer : DodwanEnvironment.getInstance().peers.split(",")) {
			if (!peer.trim().isEmpty()) {
				String[] hostPort = peer.trim().split(":");
				peers_.add(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
			}
		}
		if (port_ > 0) {
			socket_ = new DatagramSocket(port_);
			new Thread("TransmissionService") {
				public void run() {
					receive();
				}
			}.start();
		}
	}

	private void receive() {
		byte[] buffer = new byte[MAX_DATAGRAM];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket_.receive(packet);
				ObjectInputStream in = new ObjectInputStream(
						new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
				Descriptor desc = (Descriptor) in.readObject();
				byte[] payload = (byte[]) in.readObject();
				if (!isSuspended() && environment_.matchesLocalProfile(desc)) {
					Logger.log("transmission", "< id=" + desc.getDocumentId());
					cache_.add(new Message(desc, payload));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a local publication, with its payload from the cache, to every peer.
	 */
	public void publish(Descriptor desc) {
		if (socket_ == null || isSuspended()) {
			return;
		}
		try {
			Payload payload = cache_.getPayload(desc.getDocumentId());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(desc);
			out.writeObject(payload == null ? new byte[0] : payload.getBytes());
			out.flush();
			byte[] data = bytes.toByteArray();
			if (data.length > MAX_DATAGRAM) {
				System.out.println("TransmissionService.publish(): message too long for one datagram (" + data.length + ")");
				return;
			}
			for (InetSocketAddress peer : peers_) {
				socket_.send(new DatagramPacket(data, data.length, peer));
			}
			Logger.log("transmission", "> id=" + desc.getDocumentId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void newFragmentReceived(String key, int nbFragments, int nbMissingFragments, Descriptor desc,
			Processor<Descriptor> processor) {
	}

	public void newMessageReceived(Descriptor desc, Processor<Descriptor> processor) {
	}

	public String toString() {
		return super.toString() + "\n port: " + port_ + "\n peers: " + peers_;
	}
}
