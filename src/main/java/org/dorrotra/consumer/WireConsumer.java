package org.dorrotra.consumer;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.wireadmin.Consumer;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireAdmin;
import org.dorrotra.Class.Interface;

public class WireConsumer implements Consumer, BundleActivator {
    private ServiceRegistration reg;

    @Override
    /**
     * This method starts consumer service. And registers it as a part of
     * WireAdmin.
     */
    public void start(BundleContext bc) throws Exception {
        Hashtable prop = new Hashtable();

        //Accept any flavor of data. And give a PID
        //    to consumer service.
        prop.put("wireadmin.consumer.flavors", new Class[]{java.lang.Object.class});
        // This PID is the name createWire uses below to find this consumer.
        prop.put("service.pid", "consumer.all");
        //Register consumer service
        reg = bc.registerService(Consumer.class.getName(), this, prop);

        //Get access to WireAdmin service
        ServiceReference sr = bc.getServiceReference(WireAdmin.class.getName());
        // WireAdmin may not be running yet; then no wire is created here.
        if (sr != null) {
            WireAdmin wa = (WireAdmin) bc.getService(sr);
            //Wire connection using properties.
            Hashtable props = new Hashtable();
            props.put("wirename", "wirename");
            // The first two arguments must match the service.pid values of the producer and of
            // this consumer, so this only links to a producer registered as producer.all.
            // A restart reuses the wire made before.
            if (wa.getWires("(&(wireadmin.producer.pid=producer.all)(wireadmin.consumer.pid=consumer.all))") == null) {
                wa.createWire("producer.all", "consumer.all", props);
            }
        }
    }

    /**
     * Stop method frees registration.
     */
    @Override
    public void stop(BundleContext bc) throws BundleException {
        // reg is set in start, so stop must follow a successful start.
        reg.unregister();
    }

    /**
     * Nothing is done when producers connect.
     */
    @Override
    public void producersConnected(Wire[] wires) {
    }

    /**
     * In this method the two attributes of the received value are printed.
     */
    @Override
    public void updated(Wire wire, Object value) {
        // The cast throws ClassCastException for any value that is not an Interface, even though
        // the flavors accept any Object.
        Interface inter = (Interface) value;
        System.out.print(" WireConsumer --> Updated 1= ");
        System.out.print(inter.atr1());
        System.out.print(", 2= ");
        System.out.println(inter.atr2());
    }
}
