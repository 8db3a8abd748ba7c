/*
 * Holds process-wide settings as public static fields that other code reads directly, so the first
 * use of any of them runs the static initializer. That initializer fills every field from the JVM
 * properties jion.root, jion.port, jion.verbose and jion.immutate, falling back to defaults, and
 * creates the root and log directories. It then writes the values to configuration/my.conf under
 * the root and prints a summary.
 */
package casa.JION.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Date;

/*
 * Class to define user preferences
 */
public class Configuration {
	
	/*
	 * Is the stored tuples are immutable
	 */
	public static Boolean immutatedTuple= null;
	
	/*
	 * Which directory used to cache entries
	 */
	public static String superDir= null;
	
	/*
	 * Verbose output
	 */
	public static Boolean jionVerbose= null;
	
	/*
	 * The console port
	 */
	public static Integer console_port= null;
	
	/*
	 * log path
	 */
	public static String logger_path=null;
	
	/*
	 * Constructor
	 */
	public Configuration() {
	}
	
	/*
	 * get the root directory
	 */
	public static String getSuperDir() {
		return superDir;
	}
	
	/*
	 * get verbose status
	 */
	public static boolean getJionVerbose() {
		// Unboxes the Boolean; the static initializer always assigns it a value before any caller
		// can reach this.
		return jionVerbose;
	}
	
	/*
	 * print configuration
	 */
	private static void print() {
		System.out.println("JION is starting now...");
		System.out.println("JION cache is located in: "+superDir);
		System.out.println("The log path is: " + logger_path);
		System.out.println("Console port is: " + console_port);
		System.out.println("The verbosity is: "+ (jionVerbose?"on":"off"));
		System.out.println("The tuples are: "+ (immutatedTuple?"immutate":"not immutate"));
		System.out.println("--------------------------------------------");
	}
	
	/*
	 * get the configuration preferences from the JVM parameters
	 */
	private static void JVMVariables() {
		// The field initializers above run before the static block, so every field is still null
		// here and each else branch supplies the default.
		String property=System.getProperty("jion.root");
		if (property!=null) {
			superDir=property;
		} else if (superDir==null) {
			// Without jion.root, a user.home of /home/u gives a root of /home/u/JION.
			superDir=System.getProperty("user.home")+"/JION";
		}

		if (logger_path==null) {
			// superDir must already be decided, because the log directory is the "log" folder
			// under it.
			File file = new File(new File(Configuration.getSuperDir()), "log");
			if(!file.exists())
				file.mkdirs();

			// The name embeds Date.toString(), giving jion_<date text>.log in the log folder.
			logger_path = file.getAbsolutePath() + "/jion_" + new Date(System.currentTimeMillis()) + ".log";
		}
		property=System.getProperty("jion.port");
		if (property !=null) {
			// A non-numeric jion.port throws NumberFormatException, which aborts class
			// initialization.
			console_port = new Integer(property);
		} else if (console_port == null) {
			console_port = 8800;
		}

		property=System.getProperty("jion.verbose");
		if (property != null) {
			// Boolean(String) yields true only for "true" in any case, so any other text means
			// off.
			jionVerbose = new Boolean(property);
		} else if (jionVerbose == null) {
			jionVerbose = false;
		}

		property=System.getProperty("jion.immutate");
		if (property != null) {
			immutatedTuple = new Boolean(property);
		} else if (immutatedTuple == null) {
			immutatedTuple = true;
		}
		
		File file = new File(superDir);
		// mkdirs also creates any missing parent directories.
		if(!file.exists())
			file.mkdirs();
	}

	/*
    * Write the current configuration to a freshly created my.conf file
    */
    static {
        // Must run first, since superDir decides where the configuration folder goes.
        JVMVariables();

        File temp = new File(Configuration.superDir,"configuration");
        File configuration = new File(temp,"my.conf");
        if (configuration.exists()) {
            configuration.delete();
        }
        // mkdir creates only the last level; it relies on the root created at the end of
        // JVMVariables.
        temp.mkdir();
        File conf=new File(temp,"my.conf");
        try {
            PrintWriter pw = new PrintWriter(conf);
            // Only these four values are stored; the log path is printed but not written to the
            // file.
            pw.println("IMMUTATED_TUPLE="+immutatedTuple);
            pw.println("CONSOLE_PORT="+console_port);
            pw.println("JION_ROOT="+superDir);
            pw.println("JION_VERBOSE="+jionVerbose);
            pw.flush();
            pw.close();
            // The summary is printed only when the file was written; on FileNotFoundException only
            // the stack trace appears.
            print();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

	public static void main(String[] args) {
		// Reading the field first triggers the whole static setup, including directory creation
		// and the file write.
		System.out.println(Configuration.immutatedTuple);
	}
	
}
