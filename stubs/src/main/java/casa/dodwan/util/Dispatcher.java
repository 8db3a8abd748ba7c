// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: writes each value to
// every sink.
package casa.dodwan.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class Dispatcher<T> {

	public interface Sink<T> {
		void write(T value);
	}

	private CopyOnWriteArrayList<Sink<T>> sinks_ = new CopyOnWriteArrayList<Sink<T>>();

	public void addSink(Sink<T> sink) {
		sinks_.add(sink);
	}

	public void removeSink(Sink<T> sink) {
		sinks_.remove(sink);
	}

	public void write(T value) {
		for (Sink<T> sink : sinks_) {
			sink.write(value);
		}
	}
}
