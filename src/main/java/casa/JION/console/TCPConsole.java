/*
 * Builds one root console that groups the shared Dodwan node's service consoles with the space
 * console under "js". It serves that console over TCP on Configuration.console_port. The server
 * thread is a daemon, so main has to block in doWait to keep the JVM running.
 */
package casa.JION.console;

import casa.JION.configuration.Configuration;
import casa.JION.utile.DodwanSingleton;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.ConsoleServer;

/*
 * This class implements a TCP console integrating all the services into one
 */
public class TCPConsole  {
	private Console subconsole=null;
	private casa.dodwan.util.Console console=null;
	
	//Dodwan instance providing the services
	private Dodwan dodwan=null;
	
	/*
	 * constructor
	 */
	public TCPConsole() {
		console= new casa.dodwan.util.Console();
        dodwan=DodwanSingleton.getDodwan();
		subconsole=new Console();
		
        // Each key is the name that selects that sub-console from the root console.
        console.addSubConsole("t", "[t]ransmission", dodwan.transmissionService.console());
        console.addSubConsole("ca", "[ca]che", dodwan.cacheService.console());
        console.addSubConsole("ps", "[ps]", dodwan.pubSubService.console());
        console.addSubConsole("kr", "[kr]ypto", dodwan.cryptoService.console());
        console.addSubConsole("g", "[g]ossiping", dodwan.gossipingService.console());
        console.addSubConsole("js", "[js]", subconsole);
        
        console.quitAllowed(true);

        open();
	}
	
	/**
	 * start the console server
	 */
	private void open() {
		 try {
			// Reading console_port runs Configuration's setup if it has not run yet; a failure to
			// start is only printed, so the constructor still returns.
			ConsoleServer persistentServer = new ConsoleServer(Configuration.console_port,console,true);
            persistentServer.setDaemon(true);
            persistentServer.start();
            System.out.println("Console port number: "+ Configuration.console_port );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public static void main(String[] args) {
		//can be created previously before instantiating a new console
		Dodwan dodwan=DodwanSingleton.getDodwan();
		
		new TCPConsole();
		
		// Blocks the main thread; without this the daemon server thread would not keep the JVM
		// alive.
		dodwan.doWait();
	}
}
