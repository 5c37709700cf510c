/*
 * Matches each period's secondary up and down energy needs against market offers, then writes the
 * volumes taken and their prices to an XLS workbook. The constructor reads settings from a text
 * file. When the price setting is 0, it runs Secondary_Results once in coupled mode, or once per
 * PT/ES file set otherwise. Secondary_Results calls LoadNeeds, LoadBand and LoadSecondary in that
 * order, because the later steps size themselves from needs; LoadNeeds also clears all shared
 * lists and arrays, so each run starts empty. Needs and band are interleaved arrays (even index
 * up, odd index down), offers are kept per period, and price_sorting picks offers for one period
 * and direction.
 */
package spine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class SecondaryEnergy {
      
    public String[][] Data;
    public String[][] UPData;
    public String[][] DOWNData;
    /**
     * Per-period offer tables filled by LoadSecondary, where the list index is the period index;
     * each row is {column 0 text, quantity, price} with dot decimals.
     */
    public ArrayList<String[][]> UPHourData = new ArrayList();
    public ArrayList<String[][]> DOWNHourData = new ArrayList();
    /**
     * Filled by Secondary_Results at the same interleaved indices as needs: entry 2p holds the up
     * picks and entry 2p+1 the down picks for period index p, or the shared {"0","0","0"}
     * placeholder.
     */
    public ArrayList<String[][]> Results = new ArrayList();
    /**
     * Scratch arrays rebuilt for every period in LoadSecondary; when it returns they still
     * reference the last period's tables.
     */
    public String[][] UPBids;
    public String[][] DOWNBids;    
    /**
     * Collect one sheet's rows before they are copied into UPBids and DOWNBids; LoadSecondary
     * replaces them with new lists after each sheet.
     */
    public ArrayList<String[]> UPHData = new ArrayList();
    public ArrayList<String[]> DOWNHData = new ArrayList();
    /**
     * One up and one down value per period, interleaved, so 1-based period p sits at 2p-2 and
     * 2p-1; band uses the same layout and length.
     */
    public double[] needs;
    public double[] band;
    private double type=60.5;
    private int scheme=0;
    private int Coupled=0;
    /**
     * Field initializers run before the constructor body, so path already points at user.dir, then
     * separator, in, separator, Config.txt when read(path) is called.
     */
    String[] names = {"", "in", "Config.txt"};
    String auxNames = String.join(File.separator, names);
    Path path = Paths.get(System.getProperty("user.dir").concat(auxNames));
    List<String> read;
    String outputDir=null;
    private final String folder;
    /**
     * Period count; the constructor argument replaces it, and LoadNeeds in coupled mode can shrink
     * it for all later calls.
     */
    int size=24;
    
    /**
     * Loads the configuration and computes output workbooks only when type is 0; with any other
     * type the object is built but nothing is computed.
     */
    public SecondaryEnergy(String date, String folder, int size) throws IOException{
        
        read = read(path);        
        this.folder = folder;
        this.size=size;
        
        scheme=Integer.valueOf(read.get(1));
        type=Double.valueOf(read.get(0));
        Coupled=Integer.valueOf(read.get(4));
        // Outputs go under user.dir/out/<folder> and inputs under user.dir/in/<folder>; names is
        // reused by changing only its middle element.
        names = new String[]{"", "out", folder};
        auxNames = String.join(File.separator, names);
        outputDir = System.getProperty("user.dir").concat(auxNames);   
        names[1] = "in";
        auxNames = String.join(File.separator, names);
        String inputDir = System.getProperty("user.dir").concat(auxNames);
                    
        if (type==0){            
            try {
                if (Coupled==1){                    
                    // The coupled mode passes the PT and ES needs files, whose needs are summed.
                    Secondary_Results(new File(String.join(File.separator, new String[]{inputDir,"SecondaryENeedsPT.xls"})), new File(String.join(File.separator, new String[]{inputDir,"SecondaryENeedsES.xls"})), new File(String.join(File.separator, new String[]{outputDir,"SecondaryOutput.xls"})), new File(String.join(File.separator, new String[]{inputDir,"SecondaryE.xls"})), String.join(File.separator, new String[]{outputDir,"SecondaryEOutput.xls"}));
                    
                }
                else{                    
                    // Uncoupled: the PT and ES files are processed separately, with null as the
                    // second needs file, giving two independent output workbooks.
                    Secondary_Results(new File(String.join(File.separator, new String[]{inputDir,"SecondaryENeedsPT.xls"})), null, new File(String.join(File.separator, new String[]{outputDir,"SecondaryOutputPT.xls"})), new File(String.join(File.separator, new String[]{inputDir,"SecondaryEPT.xls"})), String.join(File.separator, new String[]{outputDir,"SecondaryEOutputPT.xls"}));
                    Secondary_Results(new File(String.join(File.separator, new String[]{inputDir,"SecondaryENeedsES.xls"})), null, new File(String.join(File.separator, new String[]{outputDir,"SecondaryOutputES.xls"})), new File(String.join(File.separator, new String[]{inputDir,"SecondaryEES.xls"})), String.join(File.separator, new String[]{outputDir,"SecondaryEOutputES.xls"}));
                }
            } catch (IOException ex) {            
                // Logged without a message and rethrown, so construction fails on any read or
                // write error.
                Logger.getLogger(SecondaryEnergy.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }           
        }
    }
    
    /**
     * Clears every shared field, then fills needs from column 1 (up) and column 2 (down) of the
     * first sheet, keyed by the period number in column 0; row 0 is skipped as a header.
     */
    public void LoadNeeds(File inputWorkbook, File inputWorkbook2) throws IOException{                        
        Data=null;
        UPData=null;
        DOWNData=null;
        UPHourData=new ArrayList();
        DOWNHourData=new ArrayList();
        Results=new ArrayList();
        UPBids=null;
        DOWNBids=null;    
        UPHData=new ArrayList();
        DOWNHData=new ArrayList();
        needs=null;
        band=null;
    
        if (Coupled==0){
            try {
                Workbook Secondary = Workbook.getWorkbook(inputWorkbook);
                Sheet Hour = Secondary.getSheet(0);
                int linha=1;
                // This pass only warns: it prints a message for an empty up cell on any data row
                // whose index differs from size, and changes nothing.
                for (int i = 0; i < Hour.getRows()-1; i++) {
                    if ((Hour.getCell(1, linha)==null || Hour.getCell(1, linha).getType() == CellType.EMPTY) && this.size!=i) {
                        System.out.println("Length of secundary capacity needs files different for energy needs, check files.");                    
                    }                
                    linha++;
                }    

                linha=1;
                // Length is fixed by size; periods absent from the sheet keep 0, which
                // Secondary_Results treats as no need.
                needs=new double[this.size*2];
                int auxR=0;
                for (int i = 0; i < this.size; i++) {

                    if (Hour.getCell(0, linha)!=null && Hour.getCell(0, linha).getType() != CellType.EMPTY) {
                        // The period cell must hold an integer string; period p fills 2p-2 and
                        // 2p-1, so period 3 sets needs[4] and needs[5]. Periods above size are
                        // skipped.
                        auxR=Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",", ".")));

                        if (auxR<=this.size && Hour.getCell(1, linha)!=null && Hour.getCell(1, linha).getType() != CellType.EMPTY) {                            
                            needs[2*auxR-2]=Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",", ".")));
                            
                        }
                        if (auxR<=this.size && Hour.getCell(2, linha)!=null && Hour.getCell(2, linha).getType() != CellType.EMPTY) {
                            needs[2*auxR-1]=Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",", ".")));
                            
                        }
                    }                                                
                    linha++;
                }
                Secondary.close();
                    
            } catch (BiffException e) {
                throw new IOException(e);
            }
        } else{
            try {
            
                Workbook Secondary = Workbook.getWorkbook(inputWorkbook);
                Sheet Hour = Secondary.getSheet(0);
                // Coupled mode takes the period count from the first workbook's row count minus
                // its header row, overwriting size for later calls too.
                this.size = Hour.getRows();
                size--;

                Workbook Secondary2 = Workbook.getWorkbook(inputWorkbook2);
                Sheet Hour2 = Secondary2.getSheet(0);

                int linha=1;

                // Setting size to i also ends the loop, so size becomes the number of leading data
                // rows with the up cell filled in both workbooks; filled rows 1-20 and an empty
                // row 21 give 20.
                for (int i = 0; i < this.size; i++) {
                    if ((Hour.getCell(1, linha)==null || Hour.getCell(1, linha).getType() == CellType.EMPTY)
                    || (Hour2.getCell(1, linha)==null || Hour2.getCell(1, linha).getType() == CellType.EMPTY)) {
                        this.size=i;                    
                    }                
                    linha++;
                }    

                linha=1;
                needs=new double[this.size*2];
                int auxR=0;
                for (int i = 0; i < this.size; i++) {

                    if ((Hour.getCell(0, linha)!=null && Hour.getCell(0, linha).getType() != CellType.EMPTY)
                    || (Hour2.getCell(0, linha)!=null && Hour2.getCell(0, linha).getType() != CellType.EMPTY)) {
                        // The period number always comes from the first workbook's column 0.
                        auxR=Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",", ".")));

                        if (auxR<=this.size && Hour.getCell(1, linha)!=null && Hour.getCell(1, linha).getType() != CellType.EMPTY
                        && Hour2.getCell(1, linha)!=null && Hour2.getCell(1, linha).getType() != CellType.EMPTY) {                            
                            // Needs are the sum of both workbooks, so 30 and 12 give 42; a value
                            // is set only when both cells are present.
                            needs[2*auxR-2]=Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",", ".")))
                                    +Double.valueOf(String.valueOf(Hour2.getCell(1, linha).getContents().replace(",", ".")));
                        }
                       

                        if (auxR<=this.size && Hour.getCell(2, linha)!=null && Hour.getCell(2, linha).getType() != CellType.EMPTY
                            && Hour2.getCell(2, linha)!=null && Hour2.getCell(2, linha).getType() != CellType.EMPTY) {
                            needs[2*auxR-1]=Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",", ".")))
                                    +Double.valueOf(String.valueOf(Hour2.getCell(2, linha).getContents().replace(",", ".")));
                            
                        }
                    }                                                
                    linha++;
                }
                Secondary.close();
                Secondary2.close();
                    
            } catch (BiffException e) {
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Builds band with the same length and layout as needs, so LoadNeeds must run first. Columns 1
     * and 2 only decide which entries are set; the values come from columns 3 (up) and 4 (down).
     */
    public void LoadBand(File inputWorkbook) throws IOException{
        int size=0;        
        try {
            Workbook Secondary = Workbook.getWorkbook(inputWorkbook);
            Sheet Hour = Secondary.getSheet(0);
            
            size=needs.length;
            band=new double[size];
            int auxR=0;
            int linha=1;
            // One row per period, starting under the header row.
            for (int i = 0; i < size/2; i++) {
                
                if (Hour.getCell(0, linha)!=null && Hour.getCell(0, linha).getType() != CellType.EMPTY) {
                    auxR=Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",", ".")));                                                            
                    if (Hour.getCell(1, linha)!=null && Hour.getCell(1, linha).getType() != CellType.EMPTY) {
                        band[2*auxR-2]=Double.valueOf(String.valueOf(Hour.getCell(3, linha).getContents().replace(",", ".")));                        
                    }
                    if (Hour.getCell(2, linha)!=null && Hour.getCell(2, linha).getType() != CellType.EMPTY) {
                        band[2*auxR-1]=Double.valueOf(String.valueOf(Hour.getCell(4, linha).getContents().replace(",", ".")));                        
                    }
                }
            linha++;
            }                    
        } catch (BiffException e) {
            // A BIFF parse failure is printed, not thrown; band then stays null as LoadNeeds left
            // it.
            e.printStackTrace();
        }
    }
                    
    /**
     * For periods 1..size, loads each period's sheet from the market workbook and splits its rows
     * into up and down offers, appending one table per period to UPHourData and DOWNHourData.
     */
    public void LoadSecondary(int size, File inputWorkbook) throws IOException {
        try {            
            Workbook Secondary = Workbook.getWorkbook(inputWorkbook);
            String sheetName = "";            
            // Sheet names are tried in the order "Period N", "PeriodN", "N", "SheetN", and the
            // first one found is used.
            for (int i=0; i<size; i++){
                sheetName="Period "+String.valueOf(i+1);
                Sheet Hour = Secondary.getSheet(sheetName);
                if (Hour==null){
                    sheetName="Period"+String.valueOf(i+1);
                    Hour = Secondary.getSheet(sheetName);
                    if (Hour==null){
                        sheetName=String.valueOf(i+1);
                        Hour = Secondary.getSheet(sheetName);
                        if (Hour==null){
                            sheetName="Sheet"+String.valueOf(i+1);
                            Hour = Secondary.getSheet(sheetName);
                        }
                    }
                }
                if (Hour!=null){
                    int auxUP=0;
                    int auxDOWN=0;
                    // Every row, including row 0, goes through the column loop, but only the
                    // column-1 step does work, so each row is handled once when the sheet has at
                    // least two columns.
                    for (int r = 0; r < Hour.getRows(); r++) {
                        for (int c = 0; c < Hour.getColumns(); c++) {
                            Cell cell = Hour.getCell(c, r);
                            if (c==1){
                                // A negative column-1 quantity makes a down offer and zero or
                                // positive makes an up offer; rows with an empty column 0 or
                                // column 2 are dropped.
                                if (Double.parseDouble(String.valueOf(cell.getContents().replace(",", ".")))<0 && Hour.getCell(0, r)!=null && Hour.getCell(0, r).getType() != CellType.EMPTY
                                && Hour.getCell(2, r)!=null && Hour.getCell(2, r).getType() != CellType.EMPTY){
                                    String[] DOWNData = new String[3];
                                    DOWNData[0]=String.valueOf(Hour.getCell(0, r).getContents());
                                    DOWNData[c]= String.valueOf(cell.getContents().replace(",", "."));
                                    DOWNData[2]=String.valueOf(Hour.getCell(2, r).getContents().replace(",", "."));
                                    DOWNHData.add(auxDOWN,DOWNData);                        
                                    auxDOWN++;
                                } else {
                                    if (Hour.getCell(0, r)!=null && Hour.getCell(0, r).getType() != CellType.EMPTY && 
                                        Hour.getCell(2, r)!=null && Hour.getCell(2, r).getType() != CellType.EMPTY){
                                        String[] UPData = new String[3];
                                        UPData[0]=String.valueOf(Hour.getCell(0, r).getContents());
                                        UPData[c]= String.valueOf(cell.getContents().replace(",", "."));
                                        UPData[2]=String.valueOf(Hour.getCell(2, r).getContents().replace(",", "."));
                                        UPHData.add(auxUP,UPData);
                                        auxUP++;
                                    }
                           }

                        } // if (c==1)  
                    } 
                  }
                  // Copies the collected rows into arrays sized to their counts, then starts new
                  // scratch lists so the next sheet does not inherit these rows.
                  DOWNBids=new String[auxDOWN][3];
                  for (int DOWN = 0; DOWN < auxDOWN; DOWN++) {
                      DOWNBids[DOWN]=DOWNHData.get(DOWN);
                  }
                  DOWNHData=new ArrayList();          
                  UPBids=new String[auxUP][3];
                  for (int UP = 0; UP < auxUP; UP++) {
                    UPBids[UP]=UPHData.get(UP);
                  }
                  UPHData=new ArrayList();
                  // Adding at index i keeps the list index equal to the period index, since
                  // exactly one entry is added per period, in order.
                  UPHourData.add(i, UPBids);
                  DOWNHourData.add(i, DOWNBids);
                } 
                else{
                      // A missing sheet yields one zero row, and the same array is stored as both
                      // the up and the down table for that period.
                      UPBids=new String[1][3];
                      UPBids[0][0]="0";
                      UPBids[0][1]="0";
                      UPBids[0][2]="0";
                      UPHourData.add(i, UPBids);
                      DOWNHourData.add(i, UPBids);
                }
            }
            Secondary.close();
        } catch (BiffException e) {
            e.printStackTrace();
        }
    }       

    
    
    /**
     * Runs the whole chain for one file set: needs from energy1 (plus energy2 when coupled), band
     * from power, offers from market, then one result row per period written to output.
     */
    public void Secondary_Results(File energy1, File energy2, File power, File market, String output) throws IOException {
       LoadNeeds(energy1,energy2);    
       LoadBand(power);
       // Passing needs.length/2 loads offers for exactly the periods that LoadNeeds sized.
       LoadSecondary(this.needs.length/2, market);
       HSSFWorkbook wb = new HSSFWorkbook();
       HSSFSheet sheet1 = null;
       HSSFRow row = null;
       HSSFCell cell00 = null;
       HSSFCell cell01 = null;
       HSSFCell cell02 = null;
       HSSFCell cell03 = null;
       HSSFCell cell04 = null;
       HSSFCell cell05 = null;
       HSSFCell cell06 = null;
       
       sheet1=wb.createSheet("Results");
       row=sheet1.createRow(0);        
       cell00 = row.createCell(0);
       cell00.setCellValue("Period");
       cell01 = row.createCell(1);
       cell01.setCellValue("Up Needs (MWh)");
       cell02 = row.createCell(2);
       cell02.setCellValue("Down Needs (MWh)");
       cell03 = row.createCell(3);
       cell03.setCellValue("Up Energy (MWh)");
       cell04 = row.createCell(4);
       cell04.setCellValue("Down Energy (MWh)");
       cell05 = row.createCell(5);
       cell05.setCellValue("Up Price (€/MWh)");
       cell06 = row.createCell(6);
       cell06.setCellValue("Down Price (€/MWh)");
       
       int aux2=0;
       double energyUp=0;
       double energyDown=0;
       double levelpriceup=0;        
       double levelpricedown=0;
       // Placeholder meaning nothing was taken; the same array can sit at several Results indices.
       String[][] aux={{"0","0","0"}};
       // i walks the up slot of each period, and aux2 counts periods from 1, so aux2-1 indexes the
       // offer tables.
       for (int i=0; i<needs.length; i=i+2){
            energyUp=0;
            energyDown=0;
            levelpriceup=0;        
            levelpricedown=0;
            aux2++;            
            // Up offers are matched only for a positive need and a non-empty table; adding at i
            // and i+1 keeps Results aligned with needs.
            if (needs[i]>0 && UPHourData.get(aux2-1).length>0){
                Results.add(i, price_sorting(UPHourData.get(aux2-1), needs[i], band[i], scheme));
                
                // Example: picks {B,20,30} and {A,5,40} give energyUp 25; scheme 1 prices them at
                // (600+200)/25 = 32, and any other scheme takes the last pick's 40.
                if (Results.get(i)!=null){
                    for (int j = 0; j < Results.get(i).length; j++){
                        energyUp=energyUp+Double.valueOf(Results.get(i)[j][1]);
                        if (scheme==1){
                           levelpriceup=levelpriceup+(Double.valueOf(Results.get(i)[j][1])*Double.valueOf(Results.get(i)[j][2]));    
                        }                   
                    }
                    if (scheme==1){
                        levelpriceup=round((levelpriceup/energyUp),2);
                    }
                    else{
                        levelpriceup=Double.valueOf(Results.get(i)[Results.get(i).length-1][2]);
                    }           
                }    
                else{
                 // A null from price_sorting (zero capped need) is replaced by the placeholder.
                 Results.set(i, aux);
                }
            }
            else{
                Results.add(i, aux);            
            }
            if (needs[i+1]<0 && DOWNHourData.get(aux2-1).length>0){
                // The down cap is half of the first up pick's quantity minus the up band; a first
                // pick of 10 with band 30 gives -10, and with the placeholder it is -band/2.
                Results.add(i+1, price_sorting(DOWNHourData.get(aux2-1), needs[i+1], (Double.valueOf(Results.get(i)[0][1])-band[i])/2, scheme));
                if (Results.get(i+1)!=null){
                    for (int j = 0; j < Results.get(i+1).length; j++){
                        energyDown=energyDown+Double.valueOf(Results.get(i+1)[j][1]);
                        if (scheme==1){
                           levelpricedown=levelpricedown+(Double.valueOf(Results.get(i+1)[j][1])*Double.valueOf(Results.get(i+1)[j][2]));
                        }                
                    }
                    if (scheme==1){
                        levelpricedown=round(levelpricedown/energyDown,2);
                    }
                    else{
                        // Down picks run from the highest price downward, so the last row holds
                        // the lowest accepted price.
                        levelpricedown=Double.valueOf(Results.get(i+1)[Results.get(i+1).length-1][2]);
                    }    
                }
                else{
                    Results.set(i+1, aux);
                }
            }
            else{
                Results.add(i+1, aux);            
            }
            
            // The period number is the row count after creating the row, minus the header, so the
            // first data row gives 2-1 = 1.
            row = sheet1.createRow(sheet1.getPhysicalNumberOfRows());
            cell00 = row.createCell(0);
            cell00.setCellValue(sheet1.getPhysicalNumberOfRows()-1);
            cell01 = row.createCell(1);
            cell01.setCellValue(needs[i]);
            cell02 = row.createCell(2);
            cell02.setCellValue(needs[i+1]);
            cell03 = row.createCell(3);
            cell03.setCellValue(energyUp);
            cell04 = row.createCell(4);
            cell04.setCellValue(energyDown);
            cell05 = row.createCell(5);
            // A nonzero type replaces both computed prices with that fixed value.
            if (type==0){
                cell05.setCellValue(levelpriceup);
                cell06 = row.createCell(6);
                cell06.setCellValue(levelpricedown);
            }
            else{
                cell05.setCellValue(type);
                cell06 = row.createCell(6);
                cell06.setCellValue(type);            
            }
            
        }
        HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
        // Closing in finally releases the file even when the write throws.
        FileOutputStream fileOut = new FileOutputStream(output);
        try {
        wb.write(fileOut);
        fileOut.flush();
        } finally {
        fileOut.close();
        }
        fileOut=null;
        System.gc(); 
    }     
    /**
     * Covers hourly_need, capped by band, from rows {id, quantity, price}: positive needs take the
     * cheapest offers first, negative needs the highest-priced first, and the last pick is cut to
     * the remainder. Returns null for an empty table or a zero capped need.
     */
    public String[][] price_sorting(String[][] reserve, double hourly_need, double band, int scheme){
        ArrayList<String[]> HourResults=new ArrayList();
        if (reserve.length!=0){
        // Copies every row into new arrays, so the price marks and cuts made on Test leave
        // reserve's rows unchanged; rows taken whole are returned from reserve itself.
        String[][] Test=new String[reserve.length][reserve[0].length];
        String[][] Results=null;
        String[][] Band=new String[1][reserve[0].length];
       
        for (int j = 0; j < reserve.length; j++) {
            for (int i = 0; i < reserve[0].length; i++) {
                Test[j][i]=reserve[j][i];
            }
        }
        // On the first pass, only prices at or below (up) or at or above (down) the first row's
        // price qualify.
        double aux=Double.valueOf(reserve[0][2]);
        int ag=0;
        double energy=0;
        
        // The cap takes band's sign: need 50 with band 30 becomes 30, and band 0 turns the need
        // into 0, which returns null.
        if (Math.abs(hourly_need)>Math.abs(band)){
            hourly_need=band;
        }
        
        if (hourly_need>0){ 
            for (int j = 0; j < Test.length; j++) {
                ag=-1;
                // A running minimum, where ties go to the later row; once energy reaches the need,
                // setting i and j ends both loops.
                for (int i = 0; i < Test.length; i++) {
                    if (Double.valueOf(Test[i][2])<=aux && energy<hourly_need){
                        aux=Double.valueOf(Test[i][2]);
                        ag=i;
                    } else if (energy>=hourly_need){
                        i =Test.length;
                        j =Test.length;
                    }
                }
                // No offer is left at or below the ceiling: the need stays partly uncovered.
                if (ag<0) {break;}
                // Later passes accept only prices up to 180, and taken rows are marked 1000, so
                // they never qualify again.
                aux=180;
                // First pick larger than the whole need: it is cut to the need and the loop ends.
                // Test holds copies of the rows, so the cut stays out of the caller's offer arrays.
                if (energy==0 && Double.valueOf(Test[ag][1])>hourly_need){
                    j =Test.length;
                    Test[ag][1]=String.valueOf(hourly_need-energy);
                    HourResults.add(Test[ag]);
                    energy=energy+Double.valueOf(Test[ag][1]);
                } else if (energy+Double.valueOf(Test[ag][1])<hourly_need) {
                    energy=energy+Double.valueOf(Test[ag][1]);
                    HourResults.add(reserve[ag]);
                    if (energy<hourly_need){
                        Test[ag][2]="1000";
                    }
                 }
                 else{
                    // The offer reaches or passes the need: its copy is cut to the remainder and
                    // matching stops. With need 25, B (20 at 30) is taken whole, then A (10 at 40)
                    // is cut to 5.
                    Test[ag][1]=String.valueOf(hourly_need-energy);                
                    energy=energy+Double.valueOf(Test[ag][1]);
                    j =Test.length;
                    HourResults.add(Test[ag]);
                 }          
            }
            // Each row is replaced by a picked 3-element row, so the declared width of 2 has no
            // effect.
            Results=new String[HourResults.size()][2];
            for (int j = 0; j < HourResults.size(); j++){
                Results[j]=HourResults.get(j);
            }
            
        }
        else if (hourly_need<0){ 
                for (int j = 0; j < Test.length; j++) {
                    ag=-1;
                    for (int i = 0; i < Test.length; i++) {
                        // A running maximum over prices, where ties go to the later row.
                        if (Double.valueOf(Test[i][2])>=aux && energy<(-hourly_need)){
                            aux=Double.valueOf(Test[i][2]);
                            ag=i;
                        } else if (energy>=(-hourly_need)){
                            i =Test.length;
                            j =Test.length;
                        }
                    }
                    // No offer is left at or above 0: the need stays partly uncovered.
                    if (ag<0) {break;}
                    // Resets the running maximum to 0 for the next pass, so only non-negative
                    // prices are eligible; a taken offer is marked -1000 below.
                    aux=0;
                    // Down quantities are negative, so energy minus the quantity adds the offer's
                    // size; energy counts the covered amount as a positive number.
                    if (energy-Double.valueOf(Test[ag][1])<(-hourly_need)) {
                        energy=energy+(-Double.valueOf(Test[ag][1]));
                        HourResults.add(reserve[ag]);
                        if (energy<(-hourly_need)){
                            Test[ag][2]="-1000";
                        }
                    }
                    else{
                        // Cut to the remainder as a negative quantity: need -15 with 10 covered
                        // gives -5. The next line sets energy equal to hourly_need, which ends
                        // matching.
                        Test[ag][1]=String.valueOf(-(-hourly_need-energy));                
                        energy=(-energy)+Double.valueOf(Test[ag][1]);
                        j =Test.length;
                        HourResults.add(Test[ag]);
                    }
                }        
                Results=new String[HourResults.size()][2];
                
                for (int j= 0; j < HourResults.size(); j++){
                    Results[j]=HourResults.get(j);
                }  
                
            }
            else if (hourly_need==0){
                // This row goes only into HourResults while Results stays null, so the caller
                // receives null.
                Band[0][0]="Not used";
                Band[0][1]="0";
                Band[0][2]="0";
                HourResults.add(Band[0]);
            }   
        
            return Results;                         
        }
        return null;
    }      
    /**
     * Scales by 10^places, rounds with Math.round (halves toward positive infinity) and scales
     * back: 60.456 with 2 places gives 6045.6, then 6046, then 60.46. Negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        long factor = (long) Math.pow(10, places);
        value = value * factor;
          long tmp = Math.round(value);
        return (double) tmp / factor;
    }
    /**
     * Reads the whole config file as UTF-8 lines; a missing file makes the constructor throw
     * IOException.
     */
    private List<String> read(Path path) throws IOException{
        return Files.readAllLines(path, StandardCharsets.UTF_8);
    }      
}
