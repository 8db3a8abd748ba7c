// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: hands the messages
// that match a pattern to a processor, on a delivery thread of its own.
package casa.dodwan.message;

import casa.dodwan.cache.Cache;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.pubsub.PubSubEventDispatcher;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Processor;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageReceiver implements Dispatcher.Sink<Descriptor> {

	private Descriptor pattern_;
	private Processor<Descriptor> processor_;
	private PubSubEventDispatcher eventDispatcher_;
	private BlockingQueue<Descriptor> queue_ = new LinkedBlockingQueue<Descriptor>();

	public MessageReceiver(Descriptor pattern, Processor<Descriptor> processor,
			PubSubEventDispatcher eventDispatcher, Cache cache) {
		pattern_ = pattern;
		processor_ = processor;
		eventDispatcher_ = eventDispatcher;
		Thread delivery = new Thread("MessageReceiver " + pattern) {
			public void run() {
				while (true) {
					try {
						deliver(queue_.take());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		delivery.setDaemon(true);
		delivery.start();
	}

	public Descriptor getPattern() {
		return pattern_;
	}

	/**
	 * Queues a copy of the descriptor when it matches the pattern: the processor may change it.
	 */
	public void write(Descriptor desc) {
		if (desc.matches(pattern_)) {
			Descriptor copy = new Descriptor();
			for (Map.Entry<String, String> attribute : desc.getEntrySet()) {
				copy.setAttribute(attribute.getKey(), attribute.getValue());
			}
			queue_.add(copy);
		}
	}

	private void deliver(Descriptor desc) {
		try {
			eventDispatcher_.newMessageReceived(desc, processor_);
			processor_.process(desc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
