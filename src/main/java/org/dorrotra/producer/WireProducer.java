package org.dorrotra.producer;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.wireadmin.Producer;
import org.osgi.service.wireadmin.Wire;
import org.osgi.service.wireadmin.WireAdmin;
import org.dorrotra.Class.Interface;
import org.dorrotra.Class.WireClass;

/**
* El Wire Producer esta a la espera de las peticiones a traves del Wire Admin.
* Para ello se registra como servicio Producer y envia periodicamente datos a los consumidores.
*/
public class WireProducer implements Producer, BundleActivator {
	private ServiceRegistration registration;
	Object output;
 	BundleContext bundleContext;
	private Timer timer = null;
	
	private int sequence = 0;
 
	/**
	* Metodo que es llamado al arrancar el Bundle. Registra el servicio Producer y arranca el temporizador.
	* @param context es el contexto del bundle
	*/

	public void start(final BundleContext context) throws BundleException {
		//Se propaga el contexto
		this.bundleContext = context;
		//Se registra el servicio Producer
		Hashtable props = new Hashtable();
		Class []flavors={Interface.class};
		// This tells Wire Admin that this producer emits objects of the Interface flavor.
		props.put("wireadmin.producer.flavors",flavors);
		// "producer.all" is the PID by which wires identify this producer.
		props.put(Constants.SERVICE_PID, "producer.all");
		registration = context.registerService(Producer.class.getName(), this,props);
		timer = new Timer();
		// The first run happens immediately, then every 15000 ms (15 s). At fixed rate, runs that
		// fall behind are caught up rather than skipped.
		timer.scheduleAtFixedRate(timerTask, 0,15000);
		System.out.println("En el start del wireProducer!!");
	}
 
	/**
	* Metodo que es llamado al parar el Bundle. Desregistra el servicio Producer y para el temporizador.
	* @param context es el contexto del bundle
	*/
	public void stop(final BundleContext context) throws BundleException {
		registration.unregister(); 
		timer.cancel();
	}
	
	Wire[] wires=null;
	WireAdmin wireAdmin=null;


	/**
	 * Metodo que se llama cuando se conecta un consumidor al wire. Envia a cada wire el valor obtenido con polled.
	 * @param wires los wires conectados
	 */
	public void consumersConnected(Wire[] wires) {
		System.out.println("\n consumersConnected \n");
		this.wires = wires;
			if (wires != null) {
				for (int i = 0; i < wires.length; i++) {
					System.out.println("\n consumersConnected Bucle \n");
					wires[i].update(polled(wires[i]));
				}
			}
	}
	
	/**
	 * Wire Admin calls this when a consumer polls. Each call yields a new object with the next
	 * sequence value.
	 */
	public synchronized Object polled(Wire wire) {
		//Se genera un nuevo valor con el contador incrementado
		System.out.println("POLLED!!!!!");
		WireClass w = new WireClass();
		w.m_art1 = 1;
		sequence++;
		w.m_art2 = sequence;
		w.m_art3 = 3;
		
		return w;
	}

	protected void notifyConsumers() {
		try {
				if (wires == null) {
					if (this.wireAdmin == null) {
						// bind to wire admin
						ServiceReference ref = bundleContext.getServiceReference(
								WireAdmin.class.getName());
						if (ref != null) {
							this.wireAdmin = (WireAdmin) bundleContext.getService(ref);
						}
					}
					wires = null;
					System.out.println("\n notifyConsumers antes getWires \n");
					// The wire array is looked up only while the field is null.
					wires = this.wireAdmin.getWires(null);
					System.out.println("\n notifyConsumers despues getWires \n");
				}
				
				for (int i=0;i<wires.length;i++) {
					Dictionary d;
					 d = wires[i].getProperties();
					//Solo se actualizan los wires cuyo consumidor es consumer.all
					if (d.get("wireadmin.consumer.pid").equals("consumer.all")) {			
						WireClass w = new WireClass();
						w.m_art1 = 1;
						// The same counter is advanced by polled, so m_art2 keeps rising across
						// both timer updates and polls.
						synchronized (this) {
							sequence++;
							w.m_art2 = sequence;
						}
						w.m_art3 = 3;
	
						wires[i].update(w);
					}   			
				} // for
				
			} //try
		
		   catch (Exception e) {
			System.out.println(e.getMessage());
		}
		

	}
	
	/**
	 * This task is built with the object, before start schedules it, and runs on the timer's own
	 * thread.
	 */
	TimerTask timerTask = new TimerTask() {
		public void run() {
			try {
				System.out.println("EN EL RUN!!!!!");
				notifyConsumers();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	

}
