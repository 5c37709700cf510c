/*
 * Reads five settings from in/Config.txt under the working directory. If res/exec-config.json
 * exists, it picks the scenario directory at the session's "exec" index and builds a folder and a
 * date string from that path. It then runs the steps in a fixed order: BidsSec, then SecondarySep,
 * then SecondaryEnergy only when type is 0, then BidsTertiary and Tertiary.
 */
package spine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Spine {
	public String[][] Aux;
	public ArrayList<String [][]> UPHourData   = new ArrayList<String[][]>();
	public ArrayList<String [][]> DOWNHourData = new ArrayList<String[][]>();
	public ArrayList<String [][]> Results = new ArrayList<String[][]>();
	public ArrayList<String [][]> EResults = new ArrayList<String[][]>();
	public String[][] UPBids;
	public String[][] DOWNBids;
	public ArrayList<String []> UPHData = new ArrayList<String[]>();
	public ArrayList<String []> DOWNHData = new ArrayList<String[]>();
	public double[][] needs;
	public double[] Eneeds;
	public double[] Econtract;
	public String[][] Needs;
	public double[][] extra;
	
	public static void main(String[] args) throws IOException, InterruptedException {
    	new Spine();
	}
	
	/**
	 * Settings read from in/Config.txt, one per line: type, scheme, procurement, IS, Coupled.
	 * A type of 0 also runs the secondary energy step.
	 * **/
	private double type = 60.5;
	private int scheme = 1;
	private int procurement = 1;
	private int IS = 0;
	
	List<String> read;
	private int Coupled = 0;
	
	String [] names = {"","in","Config.txt"};
	/**
	 * The empty first element makes the result start with a separator, such as "/in/Config.txt",
	 * so it can be appended directly to user.dir; path is built before the constructor body runs.
	 */
	String aux = String.join(File.separator,names);
	
	int size = 24;
	
	Path path = Paths.get(System.getProperty("user.dir").concat(aux));
	
	public Spine() throws IOException, InterruptedException  {
		read = read(path);
		
		// A file with fewer than five lines throws IndexOutOfBoundsException, and a non-numeric
		// line throws NumberFormatException.
		this.scheme = Integer.valueOf(read.get(1));
		this.type = Double.valueOf(read.get(0));
		this.procurement = Integer.valueOf(read.get(2));
		this.IS = Integer.valueOf(read.get(3));
		this.Coupled = Integer.valueOf(read.get(4));
		
		String [] names = {"","res","exec-config.json"};
		String aux = String.join(File.separator,names);
		
		File execConfig = new File(System.getProperty("user.dir").concat(aux));
		 
		if (execConfig.exists()) {
			
			InputStream stream = new FileInputStream(System.getProperty("user.dir").concat(aux));
			
			String jsonTxt = IOUtils.toString(stream);
			stream.close();
			JSONObject json = new JSONObject(jsonTxt);
			
			JSONObject session = json.getJSONObject("controller").getJSONObject("temp").getJSONObject("session");
			
			JSONArray dirs = session.getJSONArray("dirs");
			int scenario = session.getInt("exec");
			
			// Split the selected scenario directory into its path components
			String sep = File.separator.equals("/") ? "/" : ":?\\\\";
			String [] parts = String.valueOf(dirs.get(scenario)).split(sep);
			
			String folder = "";
			if (!File.separator.equals("/")) {
				folder = String.join(File.separator, parts[1],parts[2]);
			}
			else {
				folder = String.join(sep, parts[1],parts[2]);
			}
			
			String datesim = parts[2];
			
		    
	    	BidsSec SecBids = new BidsSec();
	    	// BidsSec must run first because its return value replaces the default size of 24 that
	    	// every later step receives.
	    	size = SecBids.BidsSec(datesim, folder);
		    
	    	new SecondarySep(datesim,folder,size);
	    	// This is an exact double comparison, so only a configured value that parses to 0
	    	// enables the energy step.
	    	if (type==0.0) {
	    		new SecondaryEnergy(datesim,folder,size);
	    	}
	    	new BidsTertiary(datesim, folder, size);	
	    	new Tertiary(datesim, folder,size);
		}
	}
	
	private List<String> read(Path path) throws IOException {

        return Files.readAllLines(path, StandardCharsets.UTF_8);

    }
}
