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
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds hourly secondary and tertiary reserve bid workbooks for PT and ES units from the cleared
 * market results, then writes them under in/<folder>.
 */
public class BidsSec {

    /**
     * Each entry is a one-row array. It starts as [unitID, capacity], and once an hour's results
     * are read it becomes [unitID, capacity, tradedEnergy, tradedPrice].
     */
    private ArrayList<String[][]> PTSec=new ArrayList<String[][]>();//contains the PT units with secondary reserve
    private ArrayList<String[][]> ESSec=new ArrayList<String[][]>();
    /**
     * LoadNeeds replaces this with the hour count from SecondaryNeedsPT.xls, and the price arrays
     * are then resized to match.
     */
    public int size=24;//default the number of hours
    String sim;
    public List<String> valueList = new ArrayList<String>(); //contain traded PT offer ids
    public List<String> valueListES = new ArrayList<String>(); //contain traded ES offer ids

    /**
     * Any positive value makes the bid quantities use the smaller of the two pair volumes. A value
     * of 0 selects the plain up/down volumes instead.
     */
    private double type = 60.5;
    private double[] price = new double[size];
    private double[] priceES = new double[size];
    private int procurement = 1;
    private int Coupled = 0;
    List<String> read;
    String[]names={"","in","Config.txt"};
    String auxNames = String.join(File.separator, names);
    Path path
            = Paths.get(System.getProperty("user.dir").concat(auxNames));
 
    private String folder;
    
    /**
     * This is an ordinary method, not a constructor, so it runs only when called explicitly. It
     * returns the number of hours processed.
     */
    public int BidsSec(String sim,String folder) throws IOException, InterruptedException {
        
            // Config.txt is read by position: line 0 is type, line 2 is procurement and line 4 is
            // Coupled. Fewer than five lines throws an index exception.
            read =read(path);
            this.sim=sim;
            this.folder=folder;
             type=Double.valueOf(read.get(0));
             procurement=Integer.valueOf(read.get(2));
             Coupled=Integer.valueOf(read.get(4));

             names= new String[]{"","in",folder,"Secondary.xls"};
             auxNames = String.join(File.separator, names);
             String input=System.getProperty("user.dir").concat(auxNames);
             names[3]="SecondaryPT.xls";
             auxNames = String.join(File.separator, names);
             String inputPT=System.getProperty("user.dir").concat(auxNames);
             names[3]="SecondaryES.xls";
             auxNames = String.join(File.separator, names);
             String inputES=System.getProperty("user.dir").concat(auxNames);
             names[3]="Tertiary.xls";
             auxNames = String.join(File.separator, names);
             String inputE=System.getProperty("user.dir").concat(auxNames);
             names[3]="TertiaryPT.xls";
             auxNames = String.join(File.separator, names);
             String inputEPT=System.getProperty("user.dir").concat(auxNames);
             names[3]="TertiaryES.xls";
             auxNames = String.join(File.separator, names);
             String inputEES=System.getProperty("user.dir").concat(auxNames);
             // LoadNeeds must run before the hour loop because it sets size and reallocates price
             // and priceES to that length.
             try {
                 LoadNeeds();
             } catch (IOException ex) {
                 Logger.getLogger(BidsSec.class.getName()).log(Level.SEVERE, null, ex);
             }
             names= new String[]{"","in","units_info","output.json"};//in replacement of this you use your file with all the units information
             auxNames = String.join(File.separator, names);
        File f = new File( System.getProperty("user.dir").concat(auxNames)); 
        
        //JSON parser object to parse read file
        if (f.exists()) {
             InputStream is = new FileInputStream(System.getProperty("user.dir").concat(auxNames));
            String jsonTxt = IOUtils.toString(is);
            is.close();

            JSONObject json = new JSONObject(jsonTxt);
            JSONArray a = json.getJSONArray("unitsInfo");
                int aPT2=0;
                int aES2=0;
                String[][] BMaux = new String[1][2];
                // Only units with Reserves == 2 are kept. Any country other than "PT" is filed as
                // ES.
                for (int i = 0; i < a.length(); i=i+1) {
                        JSONObject rec = a.getJSONObject(i);
                        int reserves=rec.getInt("Reserves");
                        if (reserves==2){
                            String country = rec.getString("country");
                            Double cap=rec.getDouble("capacity");
                            String ID=rec.getString("unitID");

                            BMaux = new String[1][2];
                            BMaux[0][0] = ID;
                            BMaux[0][1] = cap.toString(); //capacity
                            if (country.equals("PT")){           
                                // Appending with an increasing index keeps the same order as the
                                // JSON file.
                                PTSec.add(aPT2++, BMaux);

                            }else{
                                ESSec.add(aES2++, BMaux);
                            }    
                            }
                }
             
        
        
                names= new String[]{"","out",folder,"Bids_".concat(sim).concat("_")};
                auxNames = String.join(File.separator, names);
                // Prefix for the per-hour result files, for example
                // out/<folder>/Bids_<sim>_07_PT.json for hour 7.
                String s1 = System.getProperty("user.dir").concat(auxNames);
                String s2="";
                HSSFWorkbook wbES2 = new HSSFWorkbook(); //new ES xls
                HSSFWorkbook wbES3 = new HSSFWorkbook(); //new ES xls
                HSSFWorkbook wb2 = new HSSFWorkbook(); //new PT xls
                HSSFWorkbook wb3 = new HSSFWorkbook(); //new PT xls
                File f2;
                // Hours run from 1 to size. Hour h fills price[h-1] and gets its own "Period<h>"
                // sheet in each workbook.
                for (int h=1;h<=size;h++){
                    // This is reset every hour so that an index in this list matches the index in
                    // that hour's tradingResults array.
                    valueList = new ArrayList<String>();
                     if (h<10){
                    s2=s1+"0"+String.valueOf(h);
                    s2=s2+".json";
                }else{
                    s2=s1+String.valueOf(h);
                    s2=s2+".json";
                }
                // When a _PT.json file exists, a matching _ES.json file is also required. Without
                // one, the file open throws and the whole run stops.
                if (new File(s1.concat(String.format("%02d", h)).concat("_PT.json")).exists()) {
                                valueListES = new ArrayList<String>();
                    s2=s1.concat(String.format("%02d", h)).concat("_PT.json");
                    InputStream is2 = new FileInputStream(s2);
                    String jsonTxt2 = IOUtils.toString(is2);
                    is2.close();

                    JSONObject json2 = new JSONObject(jsonTxt2);
                    price[h-1]=json2.getDouble("marketPrice");
                    JSONArray a2 = json2.getJSONArray("tradingResults");
                        for (int i = 0; i < a2.length(); i=i+1) {
                                // Offer IDs are added in array order, so indexOf below returns the
                                // position of the same offer in a2.
                                valueList.add(a2.getJSONObject(i).getString("offerUUID")); 
                                }
                                for (int PT2=0;PT2<PTSec.size();PT2++){
                                     BMaux = new String[1][4];
                                     String[][] aux=PTSec.get(PT2);//getting each element from the arraylist                                      
                                    // A unit matches an offer only when its unitID equals the
                                    // offerUUID exactly.
                                    int index = valueList.indexOf(aux[0][0]);
                                    BMaux[0][0]=aux[0][0];
                                    BMaux[0][1]=aux[0][1];
                                     if (index >= 0) {
                                         BMaux[0][2] = String.valueOf(a2.getJSONObject(index).getDouble("tradedEnergy")); //traded energy
                                         BMaux[0][3] = String.valueOf(a2.getJSONObject(index).getDouble("price")); //traded price
                                     }else{
                                         BMaux[0][2] = "0";
                                         // A price of -1 marks a unit that did not trade this
                                         // hour. Secondary_Bids checks for this value.
                                         BMaux[0][3] = "-1"; //-1 is not traded
                                     }
                                     // Removing and then re-inserting at the same index replaces
                                     // the entry in place, so list order and pair lookups stay
                                     // stable.
                                     PTSec.remove(PT2);
                                    PTSec.add(PT2,BMaux);//replaceing the arraylist
                                }
                    //ES
                    s2=s1.concat(String.format("%02d", h)).concat("_ES.json");
                    is2 = new FileInputStream(s2);
                        jsonTxt2 = IOUtils.toString(is2);
                        is2.close();

                        json2 = new JSONObject(jsonTxt2);
                    priceES[h-1]=json2.getDouble("marketPrice");
                        a2 = json2.getJSONArray("tradingResults");
                        for (int i = 0; i < a2.length(); i=i+1) {
                                valueListES.add(a2.getJSONObject(i).getString("offerUUID")); 
                                }
                                for (int ES2=0;ES2<ESSec.size();ES2++){
                                     BMaux = new String[1][4];
                                     String[][] aux=ESSec.get(ES2);//getting each element from the arraylist                                      
                                    int index = valueListES.indexOf(aux[0][0]);
                                    BMaux[0][0]=aux[0][0];
                                    BMaux[0][1]=aux[0][1];
                                     if (index >= 0) {
                                         BMaux[0][2] = String.valueOf(a2.getJSONObject(index).getDouble("tradedEnergy")); //traded energy
                                         BMaux[0][3] = String.valueOf(a2.getJSONObject(index).getDouble("price")); //traded price
                                     }else{
                                         BMaux[0][2] = "0";
                                         BMaux[0][3] = "-1"; //-1 is not traded
                                     }
                                     ESSec.remove(ES2);
                                    ESSec.add(ES2,BMaux);//replaceing the arraylist
                                }

                }else{
                    f2 = new File(s2);
                    if (f2.exists()) {
                    InputStream is2 = new FileInputStream(s2);
                    String jsonTxt2 = IOUtils.toString(is2);
                    is2.close();

                    JSONObject json2 = new JSONObject(jsonTxt2);
                    price[h-1]=json2.getDouble("marketPrice");
                // With a combined result, both countries share the same clearing price.
                priceES[h-1]=price[h-1];
                    JSONArray a2 = json2.getJSONArray("tradingResults");
                        for (int i = 0; i < a2.length(); i=i+1) {
                                valueList.add(a2.getJSONObject(i).getString("offerUUID")); 
                                }
                                for (int PT2=0;PT2<PTSec.size();PT2++){
                                     BMaux = new String[1][4];
                                     String[][] aux=PTSec.get(PT2);//getting each element from the arraylist                                      
                                    int index = valueList.indexOf(aux[0][0]);
                                    BMaux[0][0]=aux[0][0];
                                    BMaux[0][1]=aux[0][1];
                                     if (index >= 0) {
                                         BMaux[0][2] = String.valueOf(a2.getJSONObject(index).getDouble("tradedEnergy")); //traded energy
                                         BMaux[0][3] = String.valueOf(a2.getJSONObject(index).getDouble("price")); //traded price
                                     }else{
                                         BMaux[0][2] = "0";
                                         BMaux[0][3] = "-1"; //-1 is not traded
                                     }
                                     PTSec.remove(PT2);
                                    PTSec.add(PT2,BMaux);//replaceing the arraylist
                                }
                                //ES
                    for (int ES2=0;ES2<ESSec.size();ES2++){
                                     BMaux = new String[1][4];
                                     String[][] aux=ESSec.get(ES2);//getting each element from the arraylist                                      
                                    // ES units are looked up in the combined PT offer list,
                                    // because this branch has only one result file.
                                    int index = valueList.indexOf(aux[0][0]);
                                    BMaux[0][0]=aux[0][0];
                                    BMaux[0][1]=aux[0][1];
                                     if (index >= 0) {
                                         BMaux[0][2] = String.valueOf(a2.getJSONObject(index).getDouble("tradedEnergy")); //traded energy
                                         BMaux[0][3] = String.valueOf(a2.getJSONObject(index).getDouble("price")); //traded price
                                     }else{
                                         BMaux[0][2] = "0";
                                         BMaux[0][3] = "-1"; //-1 is not traded
                                     }
                                     ESSec.remove(ES2);
                                    ESSec.add(ES2,BMaux);//replaceing the arraylist
                                }

                }else{
                    // Without a result file for this hour no unit traded: price -1, no bids.
                    for (ArrayList<String[][]> unitList : List.of(PTSec, ESSec)) {
                        for (int u=0;u<unitList.size();u++){
                            unitList.set(u, new String[][]{{unitList.get(u)[0][0], unitList.get(u)[0][1], "0", "-1"}});
                        }
                    }
                }
                }

                    // This runs every hour and rewrites all size rows of the needs files. Hours
                    // not yet read are still written as 0.
                    LoadPrice();//write the market prices into the needs files

                //bids for secondary
                Secondary_Bids(h,wbES2, wbES3, wb2, wb3);


                }//end of hours loop
            FileOutputStream fileOut2=null;
            FileOutputStream fileOut2E=null;
            FileOutputStream fileOut3=null;
            FileOutputStream fileOut3E=null;
            // Coupled mode writes Secondary.xls and Tertiary.xls from wb2/wb3 only. Otherwise PT
            // and ES each get their own pair of files.
            if (Coupled==1){
                    fileOut2 = new FileOutputStream(input);
                    fileOut3 = new FileOutputStream(inputE);
                    wb2.write(fileOut2);
                    wb3.write(fileOut3);
                }else{
                    fileOut2= new FileOutputStream(inputPT);
                    fileOut2E= new FileOutputStream(inputES);
                    fileOut3= new FileOutputStream(inputEPT);
                    fileOut3E= new FileOutputStream(inputEES);
                    wb2.write(fileOut2);
                    wb3.write(fileOut3);   
                    //ES
                    wbES2.write(fileOut2E);
                    wbES3.write(fileOut3E);
                    fileOut2E.flush();
                    fileOut2E.close();
                    fileOut2E=null;
                    System.gc();
                    fileOut3E.flush();
                    fileOut3E.close();
                    fileOut3E=null;
                    System.gc();   
                }       
                    fileOut2.flush();

                   fileOut2.close();
                   fileOut2=null;
                   System.gc();

                    fileOut3.flush();
                   fileOut3.close();
                   fileOut3=null;
                   System.gc();
        }//end of if
       
        // Equals the hour count found by LoadNeeds, or 24 if the needs file could not be parsed.
        return size;
    }//end of BidsSec

    /* load the number of hours from the secondary needs file*/
     public void LoadNeeds() throws IOException {//count the hours
            names= new String[]{"","in",folder,"SecondaryNeedsPT.xls"};
            auxNames = String.join(File.separator, names);
            File inputWorkbook = new File(System.getProperty("user.dir").concat(auxNames));/* Find the file */
     
        Workbook SecondaryNeeds;
            try {
                SecondaryNeeds = Workbook.getWorkbook(inputWorkbook);
                /* Get the first sheet */
                Sheet Hour= SecondaryNeeds.getSheet(0); /*Hour*/
                 size=Hour.getRows();
                  // A sheet whose first column is empty in every row would drive size below 1, and
                  // getCell would then be called with a negative row.
                  while (Hour.getCell(0,size-1) == null || Hour.getCell(0,size-1).getType() == CellType.EMPTY) {
                   size-=1;
                }
                  size-=1;
                  // The arrays are resized here, so any prices set before this call are lost.
                  price=new double[size];
                  priceES=new double[size];
                  SecondaryNeeds.close();
            } catch (BiffException e) {
                e.printStackTrace();
            }
         }//end of load needs
    /**
     * Writes one "Period<sheet>" sheet per workbook for the given hour. wb2/wbES2 receive the
     * secondary bids and wb3/wbES3 receive the up/down tertiary bids. sheet is 1-based.
     */
    public void Secondary_Bids(int sheet,HSSFWorkbook  wbES2, HSSFWorkbook wbES3,HSSFWorkbook wb2, HSSFWorkbook wb3) throws IOException, InterruptedException{
            String s1 = "Period" + String.valueOf(sheet);
            String[][] BMaux = new String[1][4];
            // aux and auy turn the unit index i into the next free row number. Each extra row
            // decrements them, and the aux++ after a unit cancels the i++ of the next unit, so
            // rows stay contiguous.
            int aux=0,auy=0;
            double aux1=0,aux2=0,aux3=0,aux4=-1 ,aux5=0;
            String auxB="";

            if (Coupled==0){

                HSSFSheet sheet1 = wb2.createSheet(s1);
                HSSFSheet sheet12 = wb3.createSheet(s1);
                
                // Units are paired by ID: "X" pairs with "XB". The partner is searched only from
                // index i onward, so only the first member of a pair in list order produces bids.
                for (int i=0;i<PTSec.size();i++){//bids with pairs
                    
                    aux3=-1.0;
                    aux4=-1.0;
                    
                    BMaux=PTSec.get(i);
                    auxB=BMaux[0][0];
                    // IDs ending in "B" take their traded energy as the up volume (aux1). Other
                    // IDs take it as the down volume (aux2).
                    if (auxB.substring(auxB.length() - 1).compareTo("B")==0){
                        auxB=auxB.substring(0, auxB.length() - 1);//strip the trailing B
                        aux1=Double.valueOf(BMaux[0][2]);//covering a pair or a simple bid
                        aux2=0;
                        aux3=Double.valueOf(BMaux[0][3]);//aux3 is equal to the price of the unit
                        
                    }else{//case down to up
                        auxB=auxB+"B";
                        aux1=0;
                        aux2=Double.valueOf(BMaux[0][2]);
                        aux3=Double.valueOf(BMaux[0][3]);    
                    }                
                    // The search starts at i, but the target ID always differs from the unit's own
                    // ID, so only a later entry can match. Setting j to the list size ends the
                    // loop at the first match.
                    for (int j=i;j<PTSec.size();j++){ //verify if for the pair can affect the motivation
                        if (auxB.equals(PTSec.get(j)[0][0])){
                            // aux3 becomes the higher of the two traded prices, floored at the
                            // hour's clearing price. A value of -1 means neither side traded, and
                            // the floor is then skipped.
                            if (Double.valueOf(PTSec.get(j)[0][3])>aux3){//cehck the motivation
                                aux3=Math.max(Double.valueOf(PTSec.get(j)[0][3]),price[sheet-1]);//if the new motivation is higher
                            }else if (aux3>-1){//not need to set equal as it is already like that
                                aux3=Math.max(aux3,price[sheet-1]);//if the motivation is higher
                            }
                            // aux4 > 0 means a partner was found. Units without a later partner
                            // are skipped by the test below.
                            aux4=1;//verify for the unit if the inform is enough to send bids and make the pair
                            if (aux1==0){
                                // The partner's capacity is added to the side that had no traded
                                // energy. The other side is this unit's capacity minus what is
                                // already assigned.
                                aux1=Double.valueOf(BMaux[0][1])-aux2;
                                aux2=aux2+Double.valueOf(PTSec.get(j)[0][1]);   
                            }else{
                                aux2=Double.valueOf(BMaux[0][1])-aux1;
                                aux1=aux1+Double.valueOf(PTSec.get(j)[0][1]);
                            }
                            j=PTSec.size();
                        }
                    }
                    // A unit bids only with positive capacity, a found partner, and at least one
                    // non-negative price, meaning it traded.
                    if ((Double.valueOf(BMaux[0][1])>0) && (aux4>0) && ((Double.valueOf(BMaux[0][3])>=0) || (aux3>=0))){ //verify that the conditions are enough to bid
                    // A random base price in [10, 20), drawn once per unit and shared by all of
                    // its bids.
                    aux5 = (1 + Math.random()) * 10; //this should be equal to the minimum price
                          for (int bid=1;bid<11;bid++) {              
                                // Example with procurement == 1: unit i=0 starting at aux=0 writes
                                // rows 0..9, and aux ends at -9 after the aux++ below. Unit i=1
                                // then starts at row 10.
                                HSSFRow row = sheet1.createRow((i-aux));
                                row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                if (type > 0) {
                                    row.createCell(1).setCellValue(Math.min(Math.abs(aux1),Math.abs(aux2))/10);
                                } else {
                                    row.createCell(1).setCellValue(aux1/10);
                                }
                                // bid/2 is integer division, so the price steps up by 1 every two
                                // bids: +0, +1, +1, +2, +2, and so on.
                                row.createCell(2).setCellValue(aux5+bid/2);//this should be minimum price plus increase
                                // Each bid adds an up row and a down row to the tertiary sheet.
                                // The aux-- and auy-- calls shift the index by one for each of
                                // them. For example, i=0 writes rows 0 and 1 for bid 1 and rows 2
                                // and 3 for bid 2.
                                row = sheet12.createRow((i-aux-auy));//up
                                row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                if (type > 0) {
                                    row.createCell(1).setCellValue(Math.min(Math.abs(aux1), Math.abs(aux2))/10);
                                } else {
                                    row.createCell(1).setCellValue(aux1 / 10);
                                }
                                // The up price rises by 10% of aux3 per step. For example, with
                                // aux3 = 50, bids 1, 2 and 3 are priced 50, 55 and 60.
                                row.createCell(2).setCellValue(aux3+aux3*(bid - 1) / 10);//here we should check increase of the motivation
                                aux--;
                                row = sheet12.createRow((i-aux-auy));//down
                                row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                // When type is 60.5 and procurement is 1, the last branch (-aux2)
                                // applies.
                                if ((type > 0) && (procurement != 1)) {
                                    row.createCell(1).setCellValue(-Math.min(Math.abs(aux1), Math.abs(aux2))/10);
                                } else if ((type == 0) && (procurement == 1)){
                                    row.createCell(1).setCellValue(-Math.min(Math.abs(aux1), Math.abs(aux2))/20);
                                } else {
                                    row.createCell(1).setCellValue(-aux2 / 10);
                                }
                                // bid/10 is integer division, so the factor is 1 for bids 1 to 9
                                // and 0 for bid 10.
                                row.createCell(2).setCellValue((1 - bid / 10) * price[sheet - 1]);//here we should check increase of the motivation
                                auy--;
                                // The extra negative row in the secondary sheet decrements aux and
                                // increments auy together, so the tertiary row spacing is
                                // unchanged.
                                if (procurement != 1) {
                                    row = sheet1.createRow((i - aux));//down in the positive
                                    row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                    if (type == 0) {
                                        row.createCell(1).setCellValue(-aux2 / 10);
                                    } else {
                                        row.createCell(1).setCellValue(-Math.min(Math.abs(aux1), Math.abs(aux2))/10);
                                    }
                                    row.createCell(2).setCellValue(aux5+bid / 2);//this should be minimum price plus increase
                                    aux--;
                                    auy++;    
                                }
                            }
                            // One increment per unit cancels the next i++, so that unit's first
                            // row follows directly after the last row written.
                            aux++;//we increase because this auxiliary increase only when we pass to the next unit
                        } else {
                            // A unit with no bids still advances i, so aux is raised to keep the
                            // next row index the same.
                            aux++;
                        }  
                }//end of unit bids
       
            
                // The ES sheets start again at row 0 and use priceES as the floor and scaling.
                // They have 5 bids per unit, so quantities are divided by 5.
                aux=0;
                auy=0;
                HSSFSheet sheet2 = wbES2.createSheet(s1);
                HSSFSheet sheet22 = wbES3.createSheet(s1);
                
                for (int i=0;i<ESSec.size();i++){//bids with pairs
                    
                    aux3=-1.0;
                    aux4=-1.0;
                    
                    BMaux=ESSec.get(i);
                    auxB=BMaux[0][0];
                    if (auxB.substring(auxB.length() - 1).compareTo("B")==0){
                        auxB=auxB.substring(0, auxB.length() - 1);//strip the trailing B
                        aux1=Double.valueOf(BMaux[0][2]);//covering a pair or a simple bid
                        aux2=0;
                        aux3=Double.valueOf(BMaux[0][3]);//aux3 is equal to the price of the unit
                        
                    }else{//case down to up
                        auxB=auxB+"B";
                        aux1=0;
                        aux2=Double.valueOf(BMaux[0][2]);
                        aux3=Double.valueOf(BMaux[0][3]);    
                    }                
                    for (int j=i;j<ESSec.size();j++){ //verify if for the pair can affect the motivation
                        if (auxB.equals(ESSec.get(j)[0][0])){
                            if (Double.valueOf(ESSec.get(j)[0][3])>aux3){//cehck the motivation
                                aux3=Math.max(Double.valueOf(ESSec.get(j)[0][3]),priceES[sheet-1]);//if the new motivation is higher
                            }else if (aux3>-1){//not need to set equal as it is already like that
                                aux3=Math.max(aux3,priceES[sheet-1]);//if the motivation is higher
                            }
                            aux4=1;//verify for the unit if the inform is enough to send bids and make the pair
                            if (aux1==0){
                                aux1=Double.valueOf(BMaux[0][1])-aux2;
                                aux2=aux2+Double.valueOf(ESSec.get(j)[0][1]);   
                            }else{
                                aux2=Double.valueOf(BMaux[0][1])-aux1;
                                aux1=aux1+Double.valueOf(ESSec.get(j)[0][1]);
                            }
                            j=ESSec.size();
                        }
                    }
                        if ((Double.valueOf(BMaux[0][1])>0) && (aux4>0) && ((Double.valueOf(BMaux[0][3])>=0) || (aux3>=0))){ //verify that the conditions are enough to bid
                        aux5 = (1 + Math.random()) * 10;//this should be equal to the minimum price
                                // With bid below 6, the integer term bid/10 is always 0, so the
                                // down price equals priceES for every bid.
                                for (int bid=1;bid<6;bid++) {                
                                        HSSFRow row = sheet2.createRow((i-aux));
                                        row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                        if (type > 0) {
                                            row.createCell(1).setCellValue(Math.min(Math.abs(aux1),Math.abs(aux2))/5);
                                        } else {
                                            row.createCell(1).setCellValue(aux1/5);
                                        }
                                        row.createCell(2).setCellValue(aux5+bid/2);//this should be minimum price plus increase
                                        row = sheet22.createRow((i-aux-auy));//up
                                        row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                        if (type > 0) {
                                            row.createCell(1).setCellValue(Math.min(Math.abs(aux1), Math.abs(aux2))/5);
                                        } else {
                                            row.createCell(1).setCellValue(aux1 / 5);
                                        }
                                        row.createCell(2).setCellValue(aux3+aux3*(bid - 1) / 10);//here we should check increase of the motivation
                                        aux--;
                                        row = sheet22.createRow((i-aux-auy));//down
                                        row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                        if ((type > 0) && (procurement != 1)) {
                                            row.createCell(1).setCellValue(-Math.min(Math.abs(aux1), Math.abs(aux2))/5);
                                        } else if ((type == 0) && (procurement == 1)){
                                            row.createCell(1).setCellValue(-Math.min(Math.abs(aux1), Math.abs(aux2))/10);
                                        } else {
                                            row.createCell(1).setCellValue(-aux2 / 5);
                                        }
                                        row.createCell(2).setCellValue((1 - bid / 10) * priceES[sheet - 1]);//here we should check increase of the motivation
                                        auy--;
                                        if (procurement != 1) {
                                            row = sheet2.createRow((i - aux));//down in the positive
                                            row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                            if (type == 0) {
                                                row.createCell(1).setCellValue(-aux2 / 5);
                                            } else {
                                                row.createCell(1).setCellValue(-Math.min(Math.abs(aux1), Math.abs(aux2))/5);
                                            }
                                            row.createCell(2).setCellValue(aux5 + bid / 2);//this should be minimum price plus increase
                                            aux--;
                                            auy++;
                                        }
                                }
                                aux++;//we increase because this auxiliary increase only when we pass to the next unit
                            } else {
                                aux++;
                            }  
                }//end of unit bids
                    
            }else{//coupled market with PT and ES together
                HSSFSheet sheet3 = wb2.createSheet(s1); //both countries
                HSSFSheet sheet31 = wb3.createSheet(s1); //both countries
                aux=0;
                int PT=0;//this for the need to know if we are on the PT table or the ES one
                // For i past the PT units, ESSec is indexed with i - PTSec.size(), and the pair
                // search is limited to ESSec.
                for (int i=0;i<ESSec.size()+PTSec.size();i++){
                    
                    if (i<PTSec.size()){
                        PT=PT+1;
                        aux3=-1.0;
                        aux4=-1.0;
                        aux5=0;

                        BMaux=PTSec.get(i);
                        auxB=BMaux[0][0];
                        if (auxB.substring(auxB.length() - 1).compareTo("B")==0){
                            auxB=auxB.substring(0, auxB.length() - 1);//strip the trailing B
                            aux1=Double.valueOf(BMaux[0][2]);//covering a pair or a simple bid
                            aux2=0;
                            aux3=Double.valueOf(BMaux[0][3]);//aux3 is equal to the price of the unit

                        }else{//case down to up
                            auxB=auxB+"B";
                            aux1=0;
                            aux2=Double.valueOf(BMaux[0][2]);
                            aux3=Double.valueOf(BMaux[0][3]);    
                        }                
                        for (int j=i;j<PTSec.size();j++){ //verify if for the pair can affect the motivation
                            if (auxB.equals(PTSec.get(j)[0][0])){
                                if (Double.valueOf(PTSec.get(j)[0][3])>aux3){//cehck the motivation
                                    aux3=Math.max(Double.valueOf(PTSec.get(j)[0][3]),price[sheet-1]);//if the new motivation is higher
                                }else if (aux3>-1){//not need to set equal as it is already like that
                                    aux3=Math.max(aux3,price[sheet-1]);//if the motivation is higher
                                }
                                aux4=1;//verify for the unit if the inform is enough to send bids and make the pair
                                if (aux1==0){
                                    aux1=Double.valueOf(BMaux[0][1])-aux2;
                                    aux2=aux2+Double.valueOf(PTSec.get(j)[0][1]);   
                                }else{
                                    aux2=Double.valueOf(BMaux[0][1])-aux1;
                                    aux1=aux1+Double.valueOf(PTSec.get(j)[0][1]);
                                }
                                j=PTSec.size();
                            }
                        }
                    }else{
                        BMaux=ESSec.get(i-PTSec.size());

                        aux3=-1.0;
                        aux4=-1.0;


                        auxB=BMaux[0][0];
                        if (auxB.substring(auxB.length() - 1).compareTo("B")==0){
                            auxB=auxB.substring(0, auxB.length() - 1);//strip the trailing B
                            aux1=Double.valueOf(BMaux[0][2]);//covering a pair or a simple bid
                            aux2=0;
                            aux3=Double.valueOf(BMaux[0][3]);//aux3 is equal to the price of the unit

                        }else{//case down to up
                            auxB=auxB+"B";
                            aux1=0;
                            aux2=Double.valueOf(BMaux[0][2]);
                            aux3=Double.valueOf(BMaux[0][3]);    
                        }                
                        for (int j=i-PTSec.size();j<ESSec.size();j++){ //verify if for the pair can affect the motivation
                            if (auxB.equals(ESSec.get(j)[0][0])){
                                if (Double.valueOf(ESSec.get(j)[0][3])>aux3){//cehck the motivation
                                    aux3=Math.max(Double.valueOf(ESSec.get(j)[0][3]),priceES[sheet-1]);//if the new motivation is higher
                                }else if (aux3>-1){//not need to set equal as it is already like that
                                    aux3=Math.max(aux3,priceES[sheet-1]);//if the motivation is higher
                                }
                                aux4=1;//verify for the unit if the inform is enough to send bids and make the pair
                                if (aux1==0){
                                    aux1=Double.valueOf(BMaux[0][1])-aux2;
                                    aux2=aux2+Double.valueOf(ESSec.get(j)[0][1]);   
                                }else{
                                    aux2=Double.valueOf(BMaux[0][1])-aux1;
                                    aux1=aux1+Double.valueOf(ESSec.get(j)[0][1]);
                                }
                                j=ESSec.size();
                            }
                        }
                    }


                    // This mode uses >= 0 instead of > 0, so zero-capacity units can also bid
                    // here.
                    if ((Double.valueOf(BMaux[0][1])>=0) && (aux4>0) && ((Double.valueOf(BMaux[0][3])>=0) || (aux3>=0))){ //verify that the conditions are enough to bid
                    aux5 = (1 + Math.random()) * 10; //this should be equal to the minimum price
                            for (int bid=1;bid<5;bid++) {                
                                    HSSFRow row = sheet3.createRow((i-aux));
                                    row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                    if (type > 0) {
                                        row.createCell(1).setCellValue(Math.min(Math.abs(aux1),Math.abs(aux2))/4);
                                    } else {
                                        row.createCell(1).setCellValue(aux1/4);
                                    }
                                    row.createCell(2).setCellValue(aux5+bid/2);//this should be minimum price plus increase
                                    row = sheet31.createRow((i-aux-auy));//up
                                    row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                    if (type > 0) {
                                        row.createCell(1).setCellValue(Math.min(Math.abs(aux1), Math.abs(aux2))/4);
                                    } else {
                                        row.createCell(1).setCellValue(aux1 / 4);
                                    }
                                    row.createCell(2).setCellValue(aux3+aux3*(bid - 1) / 10);//here we should check increase of the motivation
                                    aux--;
                                    row = sheet31.createRow((i-aux-auy));//down
                                    row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                    if ((type > 0) && (procurement != 1)) {
                                        row.createCell(1).setCellValue(-Math.min(Math.abs(aux1), Math.abs(aux2))/4);
                                    } else if ((type == 0) && (procurement == 1)){
                                        row.createCell(1).setCellValue(-Math.min(Math.abs(aux1), Math.abs(aux2))/8);
                                    } else {
                                        row.createCell(1).setCellValue(-aux2 / 4);
                                    }
                                    // The down price uses priceES for PT units as well. With bid
                                    // below 5 the factor is always 1.
                                    row.createCell(2).setCellValue((1 - bid / 10) * priceES[sheet - 1]);//here we should check increase of the motivation
                                    auy--;
                                    if (procurement != 1) {
                                        row = sheet3.createRow((i - aux));//down in the positive
                                        row.createCell(0).setCellValue(BMaux[0][0]); //unit id
                                        if (type == 0) {
                                            row.createCell(1).setCellValue(-aux2 / 4);
                                        } else {
                                            row.createCell(1).setCellValue(-Math.min(Math.abs(aux1), Math.abs(aux2))/4);
                                        }
                                        row.createCell(2).setCellValue(aux5 + bid / 2);//this should be minimum price plus increase
                                        aux--;
                                        auy++;
                                    }
                            }
                            aux++;//we increase because this auxiliary increase only when we pass to the next unit
                        } else {
                            aux++;
                        }  
                }
                
                
            }
    }

    /**
     * Reads every line of the file as UTF-8. A missing file throws IOException.
     */
    private List<String> read(Path path) throws IOException {
        return Files.readAllLines(path, StandardCharsets.UTF_8);

    }

    /**
     * Returns false when the channel reports it is closed and true for any other I/O error. An
     * open stream returns true because its position is never negative.
     */
    public boolean isStreamClosed(FileOutputStream out) {
        try
        {
            FileChannel fc = out.getChannel();
            return ( fc.position() >= 0 );
        }
        catch( ClosedChannelException cce )
        {
            return false;
        }
        catch( IOException e )
        {
            return true;
        }
    }
 
    /**
     * Writes the hourly clearing prices into the four needs workbooks, overwriting them in place.
     * Row 0 is a header, so hour h goes to row h. The price goes in column 5 in the tertiary files
     * and column 2 in the secondary files.
     */
    private void LoadPrice()throws IOException{
            try{
            /*Load the market clearing price data and prepare the file for it */
            names= new String[]{"","in",folder,"TertiaryNeedsPT.xls"};
            auxNames = String.join(File.separator, names);
            File inputWorkbook = new File(System.getProperty("user.dir").concat(auxNames));/*Find the file*/
            POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(inputWorkbook));
            HSSFWorkbook wb = new HSSFWorkbook(fs);
            HSSFSheet sheet = wb.getSheetAt(0);
            names[3]="SecondaryNeedsPT.xls";
            auxNames = String.join(File.separator, names);
            File inputWorkbook1 = new File(System.getProperty("user.dir").concat(auxNames));
            POIFSFileSystem fs1 = new POIFSFileSystem(new FileInputStream(inputWorkbook1));
            HSSFWorkbook wb1 = new HSSFWorkbook(fs1);
            HSSFSheet sheet1 = wb1.getSheetAt(0);
            names[3]="TertiaryNeedsES.xls";
            auxNames = String.join(File.separator, names);
            File inputWorkbook2 = new File(System.getProperty("user.dir").concat(auxNames));
            POIFSFileSystem fs2 = new POIFSFileSystem(new FileInputStream(inputWorkbook2));
            HSSFWorkbook wb2 = new HSSFWorkbook(fs2);
            HSSFSheet sheet2 = wb2.getSheetAt(0);
            names[3]="SecondaryNeedsES.xls";
            auxNames = String.join(File.separator, names);
            File inputWorkbook3 = new File(System.getProperty("user.dir").concat(auxNames));
            POIFSFileSystem fs3 = new POIFSFileSystem(new FileInputStream(inputWorkbook3));
            HSSFWorkbook wb3 = new HSSFWorkbook(fs3);
            HSSFSheet sheet3= wb3.getSheetAt(0);
            for (int i=1;i<=size;i++){
                // Every row 1..size must already exist. A missing row throws, and the catch below
                // skips all of the writes.
                sheet.getRow(i).createCell(5).setCellValue(price[i-1]);
                sheet2.getRow(i).createCell(5).setCellValue(priceES[i-1]);
                sheet1.getRow(i).createCell(2).setCellValue(price[i-1]);
                sheet3.getRow(i).createCell(2).setCellValue(priceES[i-1]);
            }
            // Each workbook is written back to the file it was read from, which replaces that
            // file's contents.
            FileOutputStream fileOut = new FileOutputStream(inputWorkbook);
            wb.write(fileOut);
            fileOut.close();  
            FileOutputStream fileOut2 = new FileOutputStream(inputWorkbook2);
            wb2.write(fileOut2);
            fileOut2.close(); 
            FileOutputStream fileOut1 = new FileOutputStream(inputWorkbook1);
            wb1.write(fileOut1);
            fileOut1.close();  
            FileOutputStream fileOut3 = new FileOutputStream(inputWorkbook3);
            wb3.write(fileOut3);
            fileOut3.close();                                
                }catch (Exception ioe) {
                   ioe.printStackTrace();
                }  
        }

}
