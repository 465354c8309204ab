/*
 * Boots an embedded Felix framework from conf/config.properties and sends System.out into a
 * buffer, so each test checks what the bundles print. Before each test a fresh framework starts
 * and the setup waits until the consumer has printed its first update. After each test the
 * framework stops and standard output is restored. Tests mark the buffer length, stop bundles or
 * wait past the tick period, and inspect only the text printed after the mark.
 */
package org.dorrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

/** Starts the bundles that mvn package made in an embedded Felix, as conf/config.properties says. */
public class WireIT {
	/**
	 * Setup waits for this text, so every test begins with the wire already connected.
	 */
	private static final String CONNECTED = " WireConsumer --> Updated 1= 1, 2= 1";
	/**
	 * Taken as the tick interval in milliseconds; waits add a margin of 1000 or 5000 ms to it.
	 */
	private static final long PERIOD = 15000;

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream console;
	private Framework felix;

	@Before
	public void startFelix() throws Exception {
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream("conf/config.properties")) {
			conf.load(in);
		}
		// The raw cast lets every loaded entry be copied into the String map that Felix takes.
		Map<String, String> config = new HashMap<>((Map) conf);
		config.put("org.osgi.framework.storage", "target/felix-it-cache");
		// The console reads no standard input here.
		config.put("gosh.args", "--nointeractive");
		// The real stream is kept so stopFelix can restore it.
		console = System.out;
		// Autoflush sends printed text to the buffer at once, and the redirect must precede start
		// or early output is lost.
		System.setOut(new PrintStream(printed, true));
		felix = new FrameworkFactory().newFramework(config);
		// init comes first because AutoProcessor needs the bundle context to install and start the
		// configured bundles.
		felix.init();
		AutoProcessor.process(config, felix.getBundleContext());
		felix.start();
		waitFor(CONNECTED, 5000);
	}

	@After
	public void stopFelix() throws Exception {
		felix.stop();
		// Restoring System.out only after the stop completes keeps output from stopping bundles in
		// the buffer.
		felix.waitForStop(10000);
		System.setOut(console);
	}

	@Test
	public void consumerPrintsTheValuePushedAtConnection() {
		assertTrue(printed().contains(CONNECTED));
	}

	@Test
	public void timerTickDeliversTheNextSequence() throws Exception {
		waitFor(" WireConsumer --> Updated 1= 1, 2= 2", PERIOD + 5000);
	}

	@Test
	public void stoppedConsumerGetsNoValueAndOneOnRestart() throws Exception {
		// The location must match the one used when the bundle was installed, or this returns
		// null.
		var consumer = felix.getBundleContext().getBundle("file:target/wire-1.0.0-consumer.jar");
		consumer.stop();
		int mark = printed().length();
		Thread.sleep(PERIOD + 1000);
		String after = printed().substring(mark);
		assertTrue(after.contains("EN EL RUN!!!!!"));
		assertFalse(after.contains("Updated"));
		mark = printed().length();
		consumer.start();
		// Exactly one "Updated" splits the text into two parts, and it must already be printed
		// when start returns.
		assertEquals(2, printed().substring(mark).split("Updated").length);
	}

	@Test
	public void stoppedProducerSendsNoTick() throws Exception {
		felix.getBundleContext().getBundle("file:target/wire-1.0.0-producer.jar").stop();
		// Stopping the producer bundle unregisters its Producer service.
		assertNull(felix.getBundleContext().getServiceReference("org.osgi.service.wireadmin.Producer"));
		int mark = printed().length();
		Thread.sleep(PERIOD + 1000);
		assertFalse(printed().substring(mark).contains("EN EL RUN!!!!!"));
	}

	private String printed() {
		return printed.toString();
	}

	private void waitFor(String text, long millis) throws InterruptedException {
		// Polls every 100 ms and fails with the whole buffer in the message once the deadline
		// passes.
		for (long end = System.currentTimeMillis() + millis; !printed().contains(text); Thread.sleep(100)) {
			assertTrue("no \"" + text + "\" in:\n" + printed(), System.currentTimeMillis() < end);
		}
	}
}
