// Stand-in for the missing part of the casa.dodwan publish/subscribe layer: processes one value.
package casa.dodwan.util;

public interface Processor<T> {

	void process(T value) throws Exception;
}
