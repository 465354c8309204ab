/*
 * Stand-in Wire Admin service, as no implementation is served. It keeps its wires in memory; a wire
 * is connected while a Producer and a Consumer with its service.pid values are registered.
 */
package wireadmin;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.wireadmin.Consumer;
import org.osgi.service.wireadmin.Producer;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireAdmin;
import org.osgi.service.wireadmin.WireConstants;

public class WireAdminStub implements WireAdmin, BundleActivator, ServiceListener {
	private static final String ENDS = "(|(objectClass=" + Producer.class.getName() + ")(objectClass="
			+ Consumer.class.getName() + "))";
	private BundleContext context;
	private final List<StubWire> wires = new ArrayList<>();
	private final Map<ServiceReference<?>, Object> ends = new HashMap<>();

	// Started before the producer and the consumer, it sees them register.
	public void start(BundleContext context) throws InvalidSyntaxException {
		this.context = context;
		context.addServiceListener(this, ENDS);
		context.registerService(WireAdmin.class, this, null);
	}

	public void stop(BundleContext context) {
	}

	public synchronized void serviceChanged(ServiceEvent event) {
		ServiceReference<?> ref = event.getServiceReference();
		if (event.getType() == ServiceEvent.UNREGISTERING) {
			ends.remove(ref);
		} else {
			ends.put(ref, context.getService(ref));
		}
		connect();
	}

	public synchronized Wire createWire(String producerPID, String consumerPID, Dictionary<String, ?> properties) {
		Hashtable<String, Object> props = new Hashtable<>();
		// A null properties argument throws NullPointerException here, whereas the Wire Admin
		// specification accepts null to mean no properties.
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			props.put(key, properties.get(key));
		}
		props.put(WireConstants.WIREADMIN_PID, "wire." + wires.size());
		props.put(WireConstants.WIREADMIN_PRODUCER_PID, producerPID);
		props.put(WireConstants.WIREADMIN_CONSUMER_PID, consumerPID);
		StubWire wire = new StubWire(props);
		wires.add(wire);
		connect();
		return wire;
	}

	public void deleteWire(Wire wire) {
		// The Wire Admin specification deletes the wire here, but this stub throws, as updateWire
		// does too.
		throw new UnsupportedOperationException();
	}

	public void updateWire(Wire wire, Dictionary<String, ?> properties) {
		throw new UnsupportedOperationException();
	}

	public synchronized Wire[] getWires(String filter) throws InvalidSyntaxException {
		Filter matches = filter == null ? null : context.createFilter(filter);
		return select(wire -> matches == null || matches.match(wire.properties));
	}

	/** Connects the wires whose two ends are registered, then tells each end whose wires changed. */
	private void connect() {
		Set<Object> changed = new HashSet<>();
		for (StubWire wire : wires) {
			Producer producer = find(Producer.class, wire.properties.get(WireConstants.WIREADMIN_PRODUCER_PID));
			Consumer consumer = find(Consumer.class, wire.properties.get(WireConstants.WIREADMIN_CONSUMER_PID));
			if (producer == null || consumer == null) {
				producer = null;
				consumer = null;
			}
			if (producer != wire.producer || consumer != wire.consumer) {
				changed.add(wire.producer);
				changed.add(wire.consumer);
				changed.add(producer);
				changed.add(consumer);
				wire.producer = producer;
				wire.consumer = consumer;
			}
		}
		for (Object end : changed) {
			if (end != null && ends.containsValue(end)) {
				Wire[] connected = select(wire -> wire.producer == end || wire.consumer == end);
				if (end instanceof Producer) {
					((Producer) end).consumersConnected(connected);
				}
				if (end instanceof Consumer) {
					((Consumer) end).producersConnected(connected);
				}
			}
		}
	}

	private <T> T find(Class<T> type, Object pid) {
		for (Map.Entry<ServiceReference<?>, Object> end : ends.entrySet()) {
			if (type.isInstance(end.getValue()) && pid.equals(end.getKey().getProperty(Constants.SERVICE_PID))) {
				return type.cast(end.getValue());
			}
		}
		return null;
	}

	/** The wires that pass the test, or null where none does. */
	private Wire[] select(Predicate<StubWire> test) {
		List<Wire> selected = new ArrayList<>();
		for (StubWire wire : wires) {
			if (test.test(wire)) {
				selected.add(wire);
			}
		}
		return selected.isEmpty() ? null : selected.toArray(new Wire[0]);
	}

	static class StubWire implements Wire {
		final Hashtable<String, Object> properties;
		volatile Producer producer;
		volatile Consumer consumer;
		private volatile Object lastValue;

		StubWire(Hashtable<String, Object> properties) {
			this.properties = properties;
		}

		/**
		 * Every value goes to a connected consumer without the flavor and wire-filter checks that
		 * the specification applies.
		 */
		public void update(Object value) {
			Consumer to = consumer;
			if (to != null) {
				lastValue = value;
				to.updated(this, value);
			}
		}

		public Object poll() {
			Producer from = producer;
			return from == null ? null : from.polled(this);
		}

		public boolean isConnected() {
			return consumer != null;
		}

		public Object getLastValue() {
			return lastValue;
		}

		public Dictionary<String, Object> getProperties() {
			return properties;
		}

		/**
		 * A real wire reports whether it is still valid, but this stub throws, as do getFlavors,
		 * getScope and hasScope.
		 */
		public boolean isValid() {
			throw new UnsupportedOperationException();
		}

		public Class<?>[] getFlavors() {
			throw new UnsupportedOperationException();
		}

		public String[] getScope() {
			throw new UnsupportedOperationException();
		}

		public boolean hasScope(String name) {
			throw new UnsupportedOperationException();
		}
	}
}
