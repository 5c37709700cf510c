/*
 * Builds tertiary-reserve bid sheets, one per period, from unit data and earlier trading results,
 * and saves them to Excel workbooks. The constructor reads the run settings from in/Config.txt and
 * collects the units with Reserves equal to 3 from in/units_info/output.json into PT and ES lists.
 * For each period from 1 to size it merges that period's traded energy and price into those lists,
 * then calls Tertiary_Bids to write a sheet. With type 0, rows are appended to existing workbooks;
 * otherwise fresh workbooks are built. In both cases the in/<folder> files are rewritten at the
 * end.
 */
package spine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.json.JSONArray;
import org.json.JSONObject;

public class BidsTertiary {
	
	/**
	 * Tertiary units per country, each held as a one-row array: [unitID, capacity] when loaded,
	 * then [unitID, capacity, tradedEnergy, price] once a period's results are merged. A price of
	 * -1 marks a unit with no result.
	 */
	private  ArrayList<String[][]> PTTer = new  ArrayList<String[][]> ();
	private  ArrayList<String[][]> ESTer =  new  ArrayList<String[][]> ();

	/**
	 * Number of periods the constructor loops over; the constructor argument replaces this
	 * default, and LoadNeeds can recompute it.
	 */
	public  int size = 24;
	/**
	 * offerUUIDs of the current period's results, kept in file order, so an indexOf here is also
	 * the position in the tradingResults array.
	 */
	public List<String> valueList  = new ArrayList<String>();
	public List<String> valueListES  = new ArrayList<String>();

	
	private double type = 60.5;
	private int scheme =1;
	private int procurement = 1;
	private int IS = 0;
	private int Coupled = 0;
	
	List<String> line;
	String names[]={"","in","Config.txt"};
	String auxNames=String.join(File.separator, names);
	/**
	 * Resolved at construction from the working directory; names starts with an empty element so
	 * the join yields a leading separator, giving <user.dir>/in/Config.txt.
	 */
	Path path = Paths.get(System.getProperty("user.dir").concat(auxNames));
	
	private final String folder;

	
	
	/**
	 * sim becomes part of the result file names, folder selects the subfolder under in/ and out/,
	 * and size sets the period count. Construction fails with an exception if Config.txt has fewer
	 * than five lines or a non-numeric value in them.
	 */
	public BidsTertiary(String sim, String folder, int size) throws IOException, InterruptedException {
		line = read(path);
		
		this.size = size;
		this.folder=folder;
		
		scheme=Integer.valueOf(line.get(1));
		type=Double.valueOf(line.get(0));
		procurement=Integer.valueOf(line.get(2));
		IS=Integer.valueOf(line.get(3));
		Coupled=Integer.valueOf(line.get(4));
		
		// Reuses names for the three workbook paths: Tertiary.xls for the coupled market,
		// TertiaryPT.xls and TertiaryES.xls for separate markets.
		names= new String[]{"","in",folder,"Tertiary.xls"};
		auxNames=String.join(File.separator, names);
		String input = System.getProperty("user.dir").concat(auxNames);
		names[3]="TertiaryPT.xls";
		auxNames=String.join(File.separator, names);
		String inputPT= System.getProperty("user.dir").concat(auxNames) ;
		names[3]="TertiaryES.xls";
		auxNames=String.join(File.separator, names);
		String inputES= System.getProperty("user.dir").concat(auxNames) ;
		
		
		// wb3 and wb3E start empty and get new period sheets when type is not 0; wbPT and wbES are
		// loaded only when type is 0, and the final writes use them under that same condition.
		HSSFWorkbook wb3 = new HSSFWorkbook();
		HSSFWorkbook wb3E = new HSSFWorkbook();
		POIFSFileSystem fsPT = null;
		POIFSFileSystem fsES= null;
		HSSFWorkbook wbPT = null;
		HSSFWorkbook wbES = null;
		
		
		// With type 0, bids are appended to sheets already present in the existing workbooks;
		// coupled mode loads only Tertiary.xls into wbPT and leaves wbES null.
		if (type==0){
			if(Coupled==1){	
				fsPT = new POIFSFileSystem(new FileInputStream(input));
				wbPT = new HSSFWorkbook(fsPT);
			}else{
				
				fsPT = new POIFSFileSystem(new FileInputStream(inputPT));
				wbPT = new HSSFWorkbook(fsPT);
				fsES = new POIFSFileSystem(new FileInputStream(inputES));
				wbES = new HSSFWorkbook(fsES);
			}
			
		}
		names=new String[]{"","in","units_info","output.json"};
		auxNames=String.join(File.separator, names);
		File file=new File(System.getProperty("user.dir").concat(auxNames));
		
		
		// Everything below, including the final writes, depends on this file; without it no sheet
		// is added or saved.
		if (file.exists()){
		
			InputStream is = new FileInputStream(System.getProperty("user.dir").concat(auxNames));
			String jsonTxt = IOUtils.toString(is);
			is.close();
			JSONObject json = new JSONObject(jsonTxt);
			JSONArray units = json.getJSONArray("unitsInfo");
			
			
			
			int countPT=0;
			int countES=0;
			String[][] BMaux = new String[1][2];
			
			// Only units whose Reserves value is 3 are kept, and any country other than PT goes to
			// the ES list. For example, {unitID:"U1", country:"PT", capacity:50, Reserves:3}
			// becomes [U1, 50.0] in PTTer.
			for (int j = 0; j < units.length(); j++) {
			    JSONObject jsonObj = units.getJSONObject(j);
			    int resT = jsonObj.getInt("Reserves");
			    if(resT==3){
			    	String country = jsonObj.getString("country");
				    Double cap = jsonObj.getDouble("capacity");
				   String unitID= jsonObj.getString("unitID");
				   BMaux =  new String[1][2];
					BMaux[0][0]=unitID;
					BMaux[0][1]=cap.toString();
					
					if(country.equals("PT")){
						PTTer.add(countPT++,BMaux);
					}else{
						ESTer.add(countES++,BMaux);

					}
					
			    }
			
			}
			
			// Result files are out/<folder>/Bids_<sim>_ followed by a two-digit period; period 3
			// reads ..._03.json or the ..._03_PT.json and ..._03_ES.json pair.
			names= new String[]{"","out",folder,"Bids_".concat(sim).concat("_")};
			auxNames=String.join(File.separator, names);
			String path=System.getProperty("user.dir").concat(auxNames);
			String aux="";
			
			File f=null;
			
			// Periods run from 1 to size inclusive; valueList is rebuilt each period so offers
			// from an earlier period never match.
			for (int ia = 1; ia <= size; ia++) {
				this.valueList = new ArrayList<String>();
				// aux names the combined result file for the period, used only when no per-country
				// _PT file exists.
				if (ia<10){
					aux=path+"0"+String.valueOf(ia)+".json";
				}else{
					aux=path+String.valueOf(ia)+".json";
				}
				// A _PT file means split results: PT units are matched against it and ES units
				// against the matching _ES file, which must then also exist or opening it throws.
				if (new File(path.concat(String.format("%02d", ia)).concat("_PT.json")).exists()) {
					aux=path.concat(String.format("%02d", ia)).concat("_PT.json");
					this.valueListES = new ArrayList<String>();
					
					InputStream is2 = new FileInputStream(aux);
					String jsonTxt2 = IOUtils.toString(is2);
					is2.close();
					JSONObject json2 = new JSONObject(jsonTxt2);
					JSONArray tradingResults = json2.getJSONArray("tradingResults");
					
					for (int i = 0; i < tradingResults.length(); i++) {
					    JSONObject BBO = tradingResults.getJSONObject(i);
					    this.valueList.add(BBO.getString("offerUUID"));
					}
					
					
					// Each PT unit is rebuilt from its stored ID and capacity plus the matched
					// result; a unit absent from the results gets energy 0 and price -1, which
					// Tertiary_Bids skips. Removing and re-adding at the same index keeps the list
					// order.
					for (int i = 0; i < PTTer.size(); i++) {
					    BMaux = new String[1][4];
					    String[][] unit=PTTer.get(i);
					    
					    // indexOf returns the first match, so with duplicate offerUUIDs the
					    // earliest result is used.
					    int index=this.valueList.indexOf(unit[0][0]);
					    BMaux[0][0]=unit[0][0];
					    BMaux[0][1]=unit[0][1];
					    if(index>=0){
					    	BMaux[0][2]=String.valueOf(tradingResults.getJSONObject(index).getDouble("tradedEnergy"));
					    	BMaux[0][3]=String.valueOf(tradingResults.getJSONObject(index).getDouble("price"));	
					    }else{
					    	BMaux[0][2]="0";
					    	BMaux[0][3]="-1";
					    }
					    PTTer.remove(i);
					    PTTer.add(i, BMaux);
					}
					
					
					aux=path.concat(String.format("%02d", ia)).concat("_ES.json");
					
					is2 = new FileInputStream(aux);
					jsonTxt2 = IOUtils.toString(is2);
					is2.close();
					json2 = new JSONObject(jsonTxt2);
					tradingResults = json2.getJSONArray("tradingResults");
					for (int i = 0; i < tradingResults.length(); i++) {
					    JSONObject BBO = tradingResults.getJSONObject(i);
					    this.valueListES.add(BBO.getString("offerUUID"));
					}
					
					
					
					// Same merge for ES units, against the ES results just read.
					for (int i = 0; i < ESTer.size(); i++) {
					    BMaux = new String[1][4];
					    String[][] unit=ESTer.get(i);
					    
					    int index=valueListES.indexOf(unit[0][0]);
					    BMaux[0][0]=unit[0][0];
					    BMaux[0][1]=unit[0][1];
					    if(index>=0){
					    	BMaux[0][2]=String.valueOf(tradingResults.getJSONObject(index).getDouble("tradedEnergy"));
					    	BMaux[0][3]=String.valueOf(tradingResults.getJSONObject(index).getDouble("price"));	
					    }else{
					    	BMaux[0][2]="0";
					    	BMaux[0][3]="-1";
					    }
					    ESTer.remove(i);
					    ESTer.add(i, BMaux);
					}
					
				}else {
					// Without per-country files, the combined file supplies results for both
					// lists.
					f=new File(aux);
					
					if(f.exists()){
						
						
						InputStream is2 = new FileInputStream(aux);
						String jsonTxt2 = IOUtils.toString(is2);
						is2.close();
						JSONObject json2 = new JSONObject(jsonTxt2);
						JSONArray tradingResults = json2.getJSONArray("tradingResults");
						for (int i = 0; i < tradingResults.length(); i++) {
						    JSONObject BBO = tradingResults.getJSONObject(i);
						    this.valueList.add(BBO.getString("offerUUID"));
						}
						for (int i = 0; i < PTTer.size(); i++) {
						    BMaux = new String[1][4];
						    String[][] unit=PTTer.get(i);
						    
						    int index=valueList.indexOf(unit[0][0]);
						    BMaux[0][0]=unit[0][0];
						    BMaux[0][1]=unit[0][1];
						    if(index>=0){
						    	BMaux[0][2]=String.valueOf(tradingResults.getJSONObject(index).getDouble("tradedEnergy"));
						    	BMaux[0][3]=String.valueOf(tradingResults.getJSONObject(index).getDouble("price"));	
						    }else{
						    	BMaux[0][2]="0";
						    	BMaux[0][3]="-1";
						    }
						    PTTer.remove(i);
						    PTTer.add(i, BMaux);
						}
						// ES units are looked up in the same combined offer list as the PT units.
						for (int i = 0; i < ESTer.size(); i++) {
						    BMaux = new String[1][4];
						    String[][] unit=ESTer.get(i);
						    
						    int index=valueList.indexOf(unit[0][0]);
						    BMaux[0][0]=unit[0][0];
						    BMaux[0][1]=unit[0][1];
						    if(index>=0){
						    	BMaux[0][2]=String.valueOf(tradingResults.getJSONObject(index).getDouble("tradedEnergy"));
						    	BMaux[0][3]=String.valueOf(tradingResults.getJSONObject(index).getDouble("price"));	
						    }else{
						    	BMaux[0][2]="0";
						    	BMaux[0][3]="-1";
						    }
						    ESTer.remove(i);
						    ESTer.add(i, BMaux);
						}
	
					}else{
						// Without a result file for this period no unit traded: price -1, no bids.
						for (ArrayList<String[][]> unitList : List.of(PTTer, ESTer)) {
							for (int i = 0; i < unitList.size(); i++) {
								unitList.set(i, new String[][]{{unitList.get(i)[0][0], unitList.get(i)[0][1], "0", "-1"}});
							}
						}
					}
					
				}
				// Runs after the merge so the sheet for period ia uses that period's results.
				Tertiary_Bids(ia,wb3,wb3E, wbPT,wbES);
	
			}
			
			FileOutputStream fileOut3 = null;
			FileOutputStream fileOut3E = null;
			// Coupled output goes back to Tertiary.xls, otherwise to the PT and ES files. type 0
			// writes the loaded workbooks with rows appended; any other type writes the freshly
			// built ones.
			if(Coupled==1){
				fileOut3 = new FileOutputStream(input);
				if(type==0){
					wbPT.write(fileOut3);
				}else{
					wb3.write(fileOut3);
				}
				
			}else{
				 fileOut3 = new FileOutputStream(inputPT);
				 fileOut3E = new FileOutputStream(inputES);
					if(type==0){
						wbPT.write(fileOut3);
						wbES.write(fileOut3E);
					}else{
						wb3.write(fileOut3);
						wb3E.write(fileOut3E);
					}
				
					
						fileOut3E.flush();
						fileOut3E.close();
						fileOut3E=null;
						System.gc();
				
			}
			
				fileOut3.flush();
				fileOut3.close();
				fileOut3=null;
				System.gc();

		}

	}
	
	
	/**
	 * Sets size from the first sheet of SecondaryNeeds.xls: trailing rows whose first cell is
	 * missing or empty are dropped, then one more is subtracted. Example: 26 rows with only the
	 * last first-column cell empty gives 25, then 24. A jxl BiffException is rethrown wrapped in
	 * an IOException.
	 */
	public void LoadNeeds() throws IOException{
		
		names=new String[]{"","in",folder,"SecondaryNeeds.xls"};
		auxNames=String.join(File.separator, names);
		File inputWorkbook = new File(System.getProperty("user.dir").concat(auxNames));
		
		try {
			Workbook SecondaryNeeds = Workbook.getWorkbook(inputWorkbook);
			Sheet  Hour   = SecondaryNeeds.getSheet(0);
			this.size=Hour.getRows();
			
			while( Hour.getCell(0, this.size-1)==null || Hour.getCell(0, this.size-1).getType()==CellType.EMPTY){
				this.size--;
			}
			this.size--;
			SecondaryNeeds.close();
					
					
		} catch (BiffException e) {
			throw new IOException(e);
		}
		
	}
	
	
	/**
	 * Writes one period's bids to a sheet named Period<period>, one row per bid holding unitID,
	 * quantity and price. Units with a negative price or non-positive capacity get no row. A unit
	 * that traded nothing offers its capacity at its stored price; a unit that traded offers minus
	 * its traded energy at a fraction of that price.
	 */
	public void Tertiary_Bids(int period, HSSFWorkbook wb3, HSSFWorkbook wbES3, HSSFWorkbook wbPT, HSSFWorkbook wbES) throws IOException {

    		String s1=				"Period"+String.valueOf(period) ;

    		String[][] BMaux = new String[1][4];
    	
    		int aux=0;
    		int startRow = 0;
    	
    		// Separate markets: PT rows go to sheet4 and ES rows to sheet5.
    		if (Coupled==0){
	    		
    			HSSFSheet sheet4 = null;
	    		HSSFSheet sheet5 =null;
	    		
	    		// In append mode the sheet must already exist. gap walks back from the physical
	    		// row count to the last row with a first cell, and startRow is the row after it:
	    		// with 10 physical rows, row 9 lacking cell 0 and row 8 filled, gap is 2 and
	    		// startRow 9.
	    		if (type==0.0){// SAVE INTO UNIFIED INPUT
	    			startRow=0;
	    			sheet4 =wbPT.getSheet(s1);
	    			sheet5 = wbES.getSheet(s1);
	    			startRow=sheet4.getPhysicalNumberOfRows();
	    			int gap=1;
	    			while (sheet4.getRow(startRow-gap)==null || sheet4.getRow(startRow-gap).getCell(0)==null){
	    				gap++;
	    			}
	    			
	    			startRow=sheet4.getPhysicalNumberOfRows()-gap+1;
	    		}else{
	    			sheet4 = wb3.createSheet( s1);
	    			sheet5 =wbES3.createSheet( s1);
	    		}
	    		
		    	
		    	// i-aux+startRow is the next free row, so aux must track both skipped units and
		    	// extra bid rows.
		    	for(int i=0;i<PTTer.size();i++){ 		
		    		BMaux=PTTer.get(i);
		    		
		    		
		    		
		    		if(Double.valueOf(BMaux[0][3])>=0 && Double.valueOf(BMaux[0][1])>0){
		    					// PT units bid twice. Traded energy 0 with capacity 50 gives two
		    					// rows of 25 at the stored price; traded energy 10 at price 40
		    					// gives -5 at 18, then -5 at 36, since 0.9*bid/2 is 0.45 then 0.9.
		    					for(int bid=1; bid<3; bid++){
		    						
		    						HSSFRow row = sheet4.createRow( i-aux+startRow);
			    				    		Cell cell = row.createCell(0);
					    				    cell.setCellValue(BMaux[0][0]);
			    				    		if (Double.valueOf(BMaux[0][2])<=0){   // unsatisfied need to SELL
				    				 				    	
				    				    		cell = row.createCell(1);
				    				    		cell.setCellValue( Double.valueOf(BMaux[0][1])/2);
				
				    				    		cell = row.createCell(2);
				    				    		cell.setCellValue(Double.valueOf(BMaux[0][3])+(bid-1)/10);
			
		
			    				    		}else{
			    				    		
				    				    		cell = row.createCell(1);
				    				    		cell.setCellValue( -Double.valueOf(BMaux[0][2])/2);
				    				    		cell = row.createCell(2);
				    				    		cell.setCellValue( 0.9*bid/2*Double.valueOf(BMaux[0][3]));  // here for the RT uses 0.5 for half submission energy offer
			    				    		}
		    						aux--;   // keeps rows contiguous across skipped units and multiple bids
		    				
		    					}
		    					// Two decrements and this increment leave aux one lower per
		    					// bidding PT unit, so the next unit starts two rows on; a skipped
		    					// unit raises aux by one, so its row is reused.
		    					aux++;
	    				
	    				
	    		}else{
	    			aux++;
	    		}
	    		
		    		
		    	}
		    	
		    	// ES rows restart at the top of sheet5, or after its last filled row in append
		    	// mode.
		    	aux=0;
		    	startRow = 0;
		    	
		    	if (type==0.0){// SAVE INTO UNIFIED INPUT
		    		startRow=sheet5.getPhysicalNumberOfRows();
	    			int gap=1;
	    			while (sheet5.getRow(startRow-gap)==null || sheet5.getRow(startRow-gap).getCell(0)==null){
	    				gap++;
	    			}
	    			
	    			startRow=sheet5.getPhysicalNumberOfRows()-gap+1;
		    	}
		    	
	    		for(int i=0;i<ESTer.size();i++){ 		
		    		BMaux=ESTer.get(i);
		    		
		    		if(Double.valueOf(BMaux[0][3])>=0 && Double.valueOf(BMaux[0][1])>0){
		    							// ES units bid once: their capacity at the stored price,
		    							// or minus their traded energy at 0.9 times the price.
		    							for(int bid=1; bid<2; bid++){
				    						
				    						HSSFRow row = sheet5.createRow( i-aux + startRow);
					    				    		Cell cell = row.createCell(0);
							    				    cell.setCellValue(BMaux[0][0]);
					    				    		if (Double.valueOf(BMaux[0][2])<=0){   // unsatisfied need to SELL
						    				    	
						    				    		cell = row.createCell(1);
						    				    		cell.setCellValue( Double.valueOf(BMaux[0][1])/1);
						
						    				    		cell = row.createCell(2);
						    				    		cell.setCellValue(Double.valueOf(BMaux[0][3]));
					
				
					    				    		}else{
					    				    		
						    				    		cell = row.createCell(1);
						    				    		cell.setCellValue( -Double.valueOf(BMaux[0][2]) /1);
						    				    		cell = row.createCell(2);
						    				    		cell.setCellValue( 0.9*Double.valueOf(BMaux[0][3]));
					    				    		}
				    						aux--;   // keeps rows contiguous across skipped units
				    				
				    					}
				    					// The decrement and this increment cancel, so each bidding
				    					// ES unit advances one row.
				    					aux++;
			    				
			    				}else{
			    					aux++;
			    				}	
		    		
		    	}
	    		
	    	}else{ // COUPLED MARKET 
		    	// The coupled market writes PT units, then ES units, into one sheet.
		    	aux=0;
		    	startRow = 0;
		    	
		    	HSSFSheet sheet6 = null;
		    	
	    		// In append mode the coupled sheet comes from wbPT, which holds Tertiary.xls.
	    		if (type==0.0){// SAVE INTO PT ES joint INPUT
	    			sheet6 =wbPT.getSheet(s1);
	    			startRow=sheet6.getPhysicalNumberOfRows();
	    			int gap=1;
	    			while (sheet6.getRow(startRow-gap)==null || sheet6.getRow(startRow-gap).getCell(0)==null){
	    				gap++;
	    			}
	    			
	    			startRow=sheet6.getPhysicalNumberOfRows()-gap+1;
	    		}else{
	    			sheet6 = wb3.createSheet(s1);
	    		}
	    		

		    	aux=0;
		    	// PT counts the PT entries seen, so once i passes them, i-PT indexes ESTer from 0.
		    	int PT = 0;
		    	for(int i=0;i<ESTer.size()+PTTer.size();i++){ 	// joint input for PT ES	
		    		
		    		
		    		if(i<PTTer.size()){
		    			BMaux=PTTer.get(i);
		    			PT=PT+1;
		    		}else{
		    			BMaux=ESTer.get(i-PT);
		    		}
		    		
		    		
		    		
		    		if(Double.valueOf(BMaux[0][3])>=0 && Double.valueOf(BMaux[0][1])>0){
		    							for(int bid=1; bid<2; bid++){
				    						
				    						HSSFRow row = sheet6.createRow( i-aux+startRow);
					    				    		Cell cell = row.createCell(0);
							    				    cell.setCellValue(BMaux[0][0]);
					    				    		if (Double.valueOf(BMaux[0][2])<=0){   // unsatisfied need to SELL
						    				    	
						    				    		cell = row.createCell(1);
						    				    		cell.setCellValue( Double.valueOf(BMaux[0][1])/1);
						
						    				    		cell = row.createCell(2);
						    				    		cell.setCellValue(Double.valueOf(BMaux[0][3]));
					
				
					    				    		}else{
					    				    		
						    				    		cell = row.createCell(1);
						    				    		cell.setCellValue( -Double.valueOf(BMaux[0][2])/1);
						    				    		cell = row.createCell(2);
						    				    		cell.setCellValue( 0.9*Double.valueOf(BMaux[0][3]));
					    				    		}
				    						aux--;   // keeps rows contiguous across skipped units
				    				
				    					}
				    					aux++;
			    				
			    				}else{
			    					aux++;
			    				}	
		    		
		    	}
	    		
	    }
 
	}
	
	
	/**
	 * Reads Config.txt as UTF-8, one string per line.
	 */
	private List<String> read(Path path) throws IOException {
		
		return Files.readAllLines(path, StandardCharsets.UTF_8);
	}
	
	   /**
	    * Returns false when reading the channel position raises ClosedChannelException, and true
	    * when the position can be read or any other IOException occurs.
	    */
	   public  boolean isStreamClosed(FileOutputStream out) {
		    try {
		        FileChannel fc = out.getChannel();
		        return fc.position() >= 0;
		    } catch (ClosedChannelException cce) {
		        return false;
		    }
		    catch (IOException e) {
		        return true;
		    }
		}


}
