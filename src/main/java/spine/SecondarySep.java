/*
 * Clears a secondary reserve band market period by period from .xls inputs and writes the cleared
 * quantities and prices to .xls outputs. Creating the object runs the whole chain. The config
 * lines set the mode fields, then LoadNeeds derives up and down needs and calls SecBand_Results.
 * That method loads bids through LoadSecondary, selects bids with price_sorting for each period
 * and direction and, when type is not 0, calls LoadENeeds and SecEnergy_Results. Coupled set to 1
 * clears one merged market; otherwise PT and ES are cleared apart through parallel fields, and
 * accepted bids are deleted from the Tertiary workbooks, which are saved over their inputs.
 */
package spine;

import java.io.File;
import java.io.FileInputStream;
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
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Keeps all inputs and results in public fields, so after construction callers read the cleared
 * bids, needs and contracts from those fields rather than from return values.
 */
public class SecondarySep 
{
    public String[][] Aux;
    
    /**
     * Up bids of the merged market, one entry per period in period order. Each row is {name,
     * quantity, price} as text, with commas in quantity and price turned into dots. LoadSecondary
     * fills it with add(i, ...), which lines up with period i only when the list starts empty.
     */
    public ArrayList<String[][]> UPHourData = new ArrayList<>();
    /**
     * Down counterpart of UPHourData. For a period whose sheet is missing it holds the same
     * zero-bid array as the up list. When type is not 0 the other entries hold DOWNBids as it
     * stands, and these lists are then never read.
     */
    public ArrayList<String[][]> DOWNHourData = new ArrayList<>(); 
    /**
     * PT bids when Coupled is not 1, with the same layout and filling rules as UPHourData and
     * DOWNHourData.
     */
    public ArrayList<String[][]> PTUPHourData = new ArrayList<>();
    public ArrayList<String[][]> PTDOWNHourData = new ArrayList<>(); 
    /**
     * ES bids when Coupled is not 1, with the same layout and filling rules as the PT lists.
     */
    public ArrayList<String[][]> ESUPHourData = new ArrayList<>();
    public ArrayList<String[][]> ESDOWNHourData = new ArrayList<>(); 
    /**
     * Cleared rows of the merged market, two entries per period. Index 2i holds the up selection
     * of period i+1 and 2i+1 its down selection, or the one-row placeholder {"0","0","0"} when
     * that direction is not cleared.
     */
    public ArrayList<String[][]> Results = new ArrayList<>(); 
    /**
     * Same two-entries-per-period layout as Results, for PT and ES when they are cleared apart.
     */
    public ArrayList<String[][]> ResultsPT = new ArrayList<>(); 
    public ArrayList<String[][]> ResultsES = new ArrayList<>(); 
    public ArrayList<String[][]> EResults = new ArrayList<>(); 
    
    /**
     * Scratch arrays holding the bids of the period being loaded. Each is reassigned for every
     * period and the hour lists keep a reference to it, so the next reassignment leaves stored
     * entries as they were.
     */
    public String[][] UPBids;
    public String[][] DOWNBids;
    public String[][] PTUP;
    public String[][] PTDown;
    public String[][] ESUP;
    public String[][] ESDown;
    
    /**
     * Bid rows gathered from the current sheet before they are copied into a sized array. Both are
     * replaced with new lists after each copy, so the next sheet's add(auxUP, ...) starts again at
     * index 0.
     */
    public ArrayList<String[]> UPHData = new ArrayList<>(); 
    public ArrayList<String[]> DOWNHData = new ArrayList<>(); 
    
    /**
     * Needs per period at index period-1: column 0 is the down need, column 1 the up need and
     * column 2 the day-ahead price. It holds the merged needs when Coupled is 1 and the PT needs
     * otherwise.
     */
    public double[][] needs;
    /**
     * ES needs in the same three-column layout as needs; it is only built when Coupled is not 1.
     */
    public double[][] needs2;
    /**
     * Energy needs with two slots per period p: index 2p-2 for up and 2p-1 for down, so period 3
     * uses slots 4 and 5. EneedsPT and EneedsES use the same layout.
     */
    public double[] Eneeds;
    public double[] EneedsPT;
    public double[] EneedsES;
    /**
     * Contracted energy in the Eneeds layout, one up and one down slot per period, filled during
     * band clearing only when type is not 0.
     */
    public double[] Econtract;
    public double[] EcontractPT;
    public double[] EcontractES;
    /**
     * Text copies of needs, [period-1][0] down and [1] up. Every period starts as "0.0", so
     * periods absent from the file read as zero.
     */
    public String[][] Needs;
    public String[][] NeedsPT;
    public String[][] NeedsES;
    public double[][] extra;
    private double type=60.5;
    private int scheme=1;
    private int procurement=1;
    private int Coupled=0; 
    
     /**
      * Number of periods. The constructor argument replaces this default before any array is
      * sized.
      */
     private int size= 24;
                   
     /**
      * Row offset on the current selection sheet: aux3 for the merged or PT sheet and aux3E for
      * ES. It is set to 0 when a period sheet is created and toggled by price_sorting.
      */
     int aux3=0;
     int aux3E=0;
   
    /**
     * Folder under user.dir/out where result workbooks are written; it is set in the constructor.
     */
    String outputDir= null;
    /**
     * Path pieces joined with the file separator. The leading empty element makes the join start
     * with a separator, so {"","in","Config.txt"} gives "/in/Config.txt" where the separator is
     * "/", and this is appended to user.dir. Methods later reuse names and auxNames as scratch.
     */
    String[] names={"","in","Config.txt"};
    String auxNames=String.join(File.separator, names);
    Path path = Paths.get(System.getProperty("user.dir").concat(auxNames));
    /**
     * Field initializers run before the constructor body, so the config is read as the object is
     * created. Any IOException from the read leaves through the constructor's throws clause.
     */
    List<String> read = read(path);
    /**
     * Subfolder name used under both the in and the out directories.
     */
    private final String folder;
        
    /**
     * Sets the folder and the period count, applies the config and then runs the full clearing
     * through LoadNeeds. On return the result fields are filled and the output files written.
     */
    public SecondarySep(String date, String folder, int size) throws IOException
    {
       
        this.folder=folder;
        // size must be set before LoadNeeds, since every need and bid array is sized from it.
        this.size=size;

        // Config lines are zero-based: 0 is type, 1 scheme, 2 procurement, 4 Coupled. A file with
        // fewer than five lines throws IndexOutOfBoundsException, and text such as "1.0" on an
        // integer line throws NumberFormatException.
        scheme=Integer.valueOf(read.get(1));
        type=Double.valueOf(read.get(0));
        procurement=Integer.valueOf(read.get(2));
        Coupled=Integer.valueOf(read.get(4));
    
        // Results go to user.dir/out/folder; for folder "d1" that is the d1 directory under out.
        names= new String[]{"","out",folder};
        auxNames = String.join(File.separator, names);
        outputDir = System.getProperty("user.dir").concat(auxNames);
        
        // The output folder under user.dir/out is created with all its parents when absent.
        File outDir = new File (outputDir);
        if (!outDir.exists()) {outDir.mkdirs();}
        
        // Everything after configuration runs from this call, because LoadNeeds ends by calling
        // SecBand_Results.
        try {
            LoadNeeds();
        } catch (IOException ex) {
            // The failure is logged and then rethrown, so the caller still sees it and no object
            // reference is returned.
            Logger.getLogger(SecondarySep.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        
    }
    
     
    /**
     * Loads reserve capacity needs per period from the PT and ES need workbooks and then runs the
     * band clearing. When Coupled is 1 the needs of the two files are summed into needs and Needs,
     * and their day-ahead prices averaged. Otherwise PT goes to needs and NeedsPT and ES goes to
     * needs2 and NeedsES. Row 0 is a header; each data row holds the period in column 0, the base
     * value in column 1, the day-ahead price in column 2, and column 3 is read only for
     * procurement 2.
     */
    public void LoadNeeds () throws IOException
    {
        
       // Both need files are read from user.dir/in/folder whatever Coupled is, so both must exist
       // in either mode.
       names= new String[]{"","in",folder,"SecondaryNeedsPT.xls"};
       
        auxNames = String.join(File.separator, names);
        File inputWorkbook = new File (System.getProperty("user.dir").concat(auxNames));
       
        names[3]="SecondaryNeedsES.xls"; 
       auxNames = String.join(File.separator, names);
       File inputWorkbook2 = new File (System.getProperty("user.dir").concat(auxNames));
       
       Workbook SecondaryNeeds;
       Workbook SecondaryNeeds2;
        try 
        {
        // Constants of the need formulas for procurement 0 and 1: a scales the base value under
        // the square root and b is subtracted after it.
        int a=10;
        int b=150;
        // A file that jxl cannot read as an .xls workbook raises BiffException, which is wrapped
        // into IOException below.
        SecondaryNeeds = Workbook.getWorkbook(inputWorkbook);
        SecondaryNeeds2 = Workbook.getWorkbook(inputWorkbook2);
           
        // Only the first sheet of each file is used, and jxl addresses cells as getCell(column,
        // row).
        Sheet Hour = SecondaryNeeds.getSheet(0);
        Sheet Hour2 = SecondaryNeeds2.getSheet(0); 
            
            // This loop only reports. linha moves on only past empty column-1 cells, and a line is
            // printed for each one, since i is always below size inside the loop. linha is reset
            // right after, so nothing else depends on it.
            int linha=1;      
            for ( int i=0;i<size;i++)
            {
                if ( Hour.getCell(1, linha)==null || Hour.getCell(1, linha).getType() == CellType.EMPTY)
                {
                if (size!=i) 
                {System.out.println("Length of secundary capacity needs files different for energy needs, check files.");}
                linha++;
                }
            }
            
              linha=1;
            int auxI=0;
             
            
            // Merged mode: row i+1 of the PT file and row i+1 of the ES file are combined into one
            // need.
            if (Coupled==1)
            {
              
                Needs= new String[size][2];
            needs= new double[size][3];
            
            for ( int i=0;i<size;i++)
            {
                Needs[i][0]= String.valueOf(0.0); //down
                Needs[i][1]= String.valueOf(0.0); //up   
                             
            }  
            
            for ( int i=0;i<size;i++)
            { 
                
               // The period comes from column 0 of the PT file only. The ES row in the same
               // position is taken to be the same period, and its column 0 only has to be
               // non-empty. The period text must be a whole number, since "3.0" makes
               // Integer.valueOf throw.
               if ( Hour.getCell(0, linha)!=null && Hour2.getCell(0, linha)!=null)
                {
                    if(Hour.getCell(0, linha).getType() != CellType.EMPTY && Hour2.getCell(0, linha).getType() != CellType.EMPTY){
                //Period
                auxI= Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",",".")));
                
           // Periods must lie in 1..size, as auxI-1 is the array index. The day-ahead price is the
           // mean of both files, so 50 and 60 give 55.
           if (auxI <=size && Hour.getCell(2, linha)!=null&& Hour2.getCell(2, linha)!=null)
            {
                    if(Hour.getCell(2, linha).getType() != CellType.EMPTY && Hour2.getCell(2, linha).getType() != CellType.EMPTY )
                    {needs[auxI-1][2]= (Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",",".")))+Double.valueOf(String.valueOf(Hour2.getCell(2, linha).getContents().replace(",","."))))/2;                
                    
                    }
                 }
                
               if (auxI <=size && Hour.getCell(1, linha)!=null&& Hour2.getCell(1, linha)!=null)
                {
                    if(Hour.getCell(1, linha).getType() != CellType.EMPTY && Hour2.getCell(1, linha).getType() != CellType.EMPTY )
                    {
                 
                       // Example: base values summing to 100 give sqrt(100*10 + 150*150) - 150 =
                       // sqrt(23500) - 150 ≈ 3.2971. This is stored as 3.30 up, with -3.30 down.
                       if (procurement==0)
                       {
                           needs[auxI-1][1]= round(Math.sqrt((Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",",".")))+Double.valueOf(String.valueOf(Hour2.getCell(1, linha).getContents().replace(",",".")))) * a + b*b)-b,2);
                                  
                                     needs[auxI-1][0]= round(needs[auxI-1][1] * -1,2);
                       }
                       else if (procurement==1)
                        {
                           // The factor multiplies only the square root, before b is taken away.
                           // With a sum of 100, 1.2*153.2971 - 150 ≈ 33.96 up, and half of that
                           // negated gives -16.98 down.
                           needs[auxI-1][1]= round(1.2* Math.sqrt((Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",",".")))+Double.valueOf(String.valueOf(Hour2.getCell(1, linha).getContents().replace(",",".")))) * a + b*b)-b,2);
                         
                                      
                                     needs[auxI-1][0]= round(needs[auxI-1][1] * -0.5,2);
                           
                       }
                       
                       else if (procurement==2)
                        {
                            // Up and down come straight from columns 1 and 3 of both files, summed
                            // and rounded, so column 3 must be filled for this mode.
                            needs[auxI-1][1]= round(Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",",".")))+Double.valueOf(String.valueOf(Hour2.getCell(1, linha).getContents().replace(",","."))),2);
                          needs[auxI-1][0]= round(Double.valueOf(String.valueOf(Hour.getCell(3, linha).getContents().replace(",",".")))+Double.valueOf(String.valueOf(Hour2.getCell(3, linha).getContents().replace(",","."))),2);
                        }
                
                    // The text copies follow the rounded numbers, so Needs and needs agree for
                    // every row read.
                    Needs[auxI-1][1]= String.valueOf(needs[auxI-1][1]);
                    Needs[auxI-1][0]= String.valueOf(needs[auxI-1][0]);
                    }
            }
            }
              }
              // linha moves on every pass, so exactly rows 1..size are read whatever period
              // numbers they hold. Two rows naming the same period leave the later row's values.
              linha++;
            }
            
            }
            else
            {
            // Separate mode: PT fills needs and NeedsPT, then ES fills needs2 and NeedsES, with
            // the same row rules as above but without summing the two files.
            linha=1;
            auxI=0;
            
                
            NeedsPT= new String[size][2];
            needs= new double[size][3];
            
            
            for ( int i=0;i<size;i++)
            {
                NeedsPT[i][0]= String.valueOf(0.0); //down
                NeedsPT[i][1]= String.valueOf(0.0); //up   
                             
            }  
            
            // PT rows are read like the merged loop, but from one file and with the PT day-ahead
            // price taken as it stands.
            for ( int i=0;i<size;i++)
            { 
                        
               if ( Hour.getCell(0, linha)!=null )
                {
                    if(Hour.getCell(0, linha).getType() != CellType.EMPTY){
                //Period
                auxI= Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",",".")));
                
           if (auxI <=size && Hour.getCell(2, linha)!=null)
            {
                    if(Hour.getCell(2, linha).getType() != CellType.EMPTY )
                    {needs[auxI-1][2]= Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",",".")));                
                    }
                 }
                
               if (auxI <=size && Hour.getCell(1, linha)!=null)
                {
                    if(Hour.getCell(1, linha).getType() != CellType.EMPTY )
                    {
                 
                       if (procurement==0)
                       {
                           needs[auxI-1][1]= round(Math.sqrt((Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",",".")))) * a + b*b)-b,2);
                                 
                              needs[auxI-1][0]= round(needs[auxI-1][1] * -1,2);
                       }
                       else if (procurement==1)
                        {
                           // Separate mode uses 1.6 rather than 1.2. A base value of 100 gives
                           // 1.6*153.2971 - 150 ≈ 95.28 up and -47.64 down.
                           needs[auxI-1][1]= round(1.6* Math.sqrt((Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",",".")))) * a + b*b)-b,2);
                                      
                                     needs[auxI-1][0]= round(needs[auxI-1][1] * -0.5,2);
                           
                       }
                       
                       else if (procurement==2)
                        {
                            needs[auxI-1][1]= round(Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",","."))),2);
                          needs[auxI-1][0]= round(Double.valueOf(String.valueOf(Hour.getCell(3, linha).getContents().replace(",","."))),2);
                        }
                
                    NeedsPT[auxI-1][1]= String.valueOf(needs[auxI-1][1]);
                    NeedsPT[auxI-1][0]= String.valueOf(needs[auxI-1][0]);
                    }
            }
            }
              }
              linha++;
            }
            
            //Spain
              linha=1;
            auxI=0;
            
                
            // The ES arrays are built fresh here, so needs2 and NeedsES only exist after a
            // separate-mode run.
            NeedsES= new String[size][2];
            needs2= new double[size][3];
            
            for ( int i=0;i<size;i++)
            {
                NeedsES[i][0]= String.valueOf(0.0); //down
                NeedsES[i][1]= String.valueOf(0.0); //up   
                             
            }  
            
            // ES rows follow the same rules as PT, with the period taken from column 0 of the ES
            // file.
            for ( int i=0;i<size;i++)
            { 
                
               if ( Hour2.getCell(0, linha)!=null )
                {
                    if(Hour2.getCell(0, linha).getType() != CellType.EMPTY){
                //Period
                auxI= Integer.valueOf(String.valueOf(Hour2.getCell(0, linha).getContents().replace(",",".")));
                
           if (auxI <=size && Hour2.getCell(2, linha)!=null)
            {
                    if(Hour2.getCell(2, linha).getType() != CellType.EMPTY )
                    {
                        needs2[auxI-1][2]= Double.valueOf(String.valueOf(Hour2.getCell(2, linha).getContents().replace(",",".")));                
                
                    }
                 }
                
               if (auxI <=size && Hour2.getCell(1, linha)!=null)
                {
                    if(Hour2.getCell(1, linha).getType() != CellType.EMPTY )
                    {
                 
                       if (procurement==0)
                       {
                           needs2[auxI-1][1]= round(Math.sqrt((Double.valueOf(String.valueOf(Hour2.getCell(1, linha).getContents().replace(",",".")))) * a + b*b)-b,2);
                                 
                           needs2[auxI-1][0]= round(needs2[auxI-1][1] * -1,2);
                       }
                       else if (procurement==1)
                        {
                           needs2[auxI-1][1]= round(1.6* Math.sqrt((Double.valueOf(String.valueOf(Hour2.getCell(1, linha).getContents().replace(",",".")))) * a + b*b)-b,2);
                                      
                           needs2[auxI-1][0]= round(needs2[auxI-1][1] * -0.5,2);
                           
                       }
                       
                       else if (procurement==2)
                        {
                            needs2[auxI-1][1]= round(Double.valueOf(String.valueOf(Hour2.getCell(1, linha).getContents().replace(",","."))),2);
                          needs2[auxI-1][0]= round(Double.valueOf(String.valueOf(Hour2.getCell(3, linha).getContents().replace(",","."))),2);
                        }
                
                    NeedsES[auxI-1][1]= String.valueOf(needs2[auxI-1][1]);
                    NeedsES[auxI-1][0]= String.valueOf(needs2[auxI-1][0]);
                    }
            }
            }
              }
              linha++;
            }
            
            }
        
         } catch (BiffException e) 
       {throw new IOException(e);}
       
       
       // In uncoupled mode needs2 is filled; in coupled mode it is left as it was.
       SecBand_Results(needs, needs2);
       
    }   
    
    /**
     * Loads the bids of each period into the hour lists. A period's sheet is found by name. Each
     * row whose column 1 parses as a positive quantity becomes an up bid and, only when type is 0,
     * each negative one becomes a down bid; zero quantities are dropped. A period with no sheet
     * gets a single zero bid.
     */
    public void LoadSecondary(int size) throws IOException
    {
       // Merged mode reads Secondary.xls; separate mode swaps index 3 to the PT and ES file names
       // below.
       names= new String[]{"","in",folder,"Secondary.xls"};
       
       
       Workbook Secondary;
       
       
       if (Coupled==1)
       {auxNames = String.join(File.separator, names);
        File inputWorkbook = new File (System.getProperty("user.dir").concat(auxNames));
      try {
            Secondary = Workbook.getWorkbook(inputWorkbook);
            
            String sheetName="";
            String[] UPData= new String[3];
            String[] DOWNData= new String[3];
            
            // Period i+1 is loaded from the sheet named "Period 1", "Period1", "1" or "Sheet1",
            // and likewise for other numbers.
            for (int i=0;i<size;i++)
                
            {
                // sheet names are tried in several spellings
                sheetName="Period "+String.valueOf(i+1);
                Sheet Hour=Secondary.getSheet(sheetName);
                if (Hour==null)
                {   sheetName="Period"+String.valueOf(i+1);
                    
                    Hour=Secondary.getSheet(sheetName);
                    if (Hour==null)
                    {   sheetName=String.valueOf(i+1);
                        Hour=Secondary.getSheet(sheetName);
                        if (Hour==null)
                        {
                            sheetName="Sheet"+String.valueOf(i+1);
                            Hour=Secondary.getSheet(sheetName);
                        }
                    }
                }
                if (Hour!=null){
                int auxUP=0;
                int auxDOWN=0;
               // Every row is scanned from row 0, so each row's column 1 must parse as a number
               // after the comma swap. A text header or an empty cell there throws
               // NumberFormatException out of this method, since only BiffException is caught.
               for(int r=0;r< Hour.getRows();r++){
                  for( int c= 0;c<Hour.getColumns();c++) 
                 {
                  Cell cell = Hour.getCell(c, r);
                  // Only column 1 acts, so DOWNData[c] and UPData[c] always write index 1, while
                  // columns 0 and 2 are fetched directly.
                  if (c==1)
                  {
                      // Negative quantities are down bids and are kept only when type is 0; a
                      // positive quantity is an up bid in any mode.
                      if (Double.parseDouble(String.valueOf(cell.getContents().replace(",",".")))<0 && type==0 ) 
                     {
                          
                             if (Hour.getCell(0, r)!=null && Hour.getCell(2, r)!=null)
                             {
                                 
                                  // A row enters only when both its name (column 0) and its price
                                  // (column 2) are non-empty. The name keeps its text as written,
                                  // while quantity and price have commas turned into dots.
                                  if(Hour.getCell(0, r).getType() != CellType.EMPTY && Hour.getCell(2, r).getType() != CellType.EMPTY)
                                  { 
                                      DOWNData=new String[3]; 
                                      DOWNData[0]=String.valueOf(Hour.getCell(0, r).getContents());
                                      DOWNData[c]=String.valueOf(cell.getContents().replace(",","."));
                                      DOWNData[2]=String.valueOf(Hour.getCell(2, r).getContents().replace(",","."));

                                      // auxDOWN always equals the list size here, since the list
                                      // is emptied after each sheet, so add(auxDOWN, ...) appends.
                                      DOWNHData.add(auxDOWN, DOWNData);
                                      auxDOWN++;
                                   }
                             }
                     
                     }
              
                      else if (Double.parseDouble(String.valueOf(cell.getContents().replace(",",".")))>0 )
                     {
                         if (Hour.getCell(0, r)!=null && Hour.getCell(2, r)!=null)
                             {
                                  if(Hour.getCell(0, r).getType() != CellType.EMPTY && Hour.getCell(2, r).getType() != CellType.EMPTY)
                                  { 
                                      UPData=new String[3];
                                      UPData[0]=String.valueOf(Hour.getCell(0, r).getContents());
                                      UPData[c]=String.valueOf(cell.getContents().replace(",","."));
                                      UPData[2]=String.valueOf(Hour.getCell(2, r).getContents().replace(",","."));
                                      // auxUP likewise matches the list size, and at the end of
                                      // the sheet it gives the number of up bids found.
                                      UPHData.add(auxUP, UPData);
                                      auxUP++;
                                   }
                             }  
                     }
                  }
                  
                 }
                 
                  
              }
                 
            // The sized array takes references to the gathered rows in sheet order. Ordering by
            // price is left to price_sorting.
            UPBids= new String[auxUP][3];
            
            for (int UP=0;UP<auxUP;UP++)
            {   
                UPBids[UP]=this.UPHData.get(UP);
            } 
            
           UPHData=new ArrayList<>();
           
                // When type is not 0, DOWNBids is not rebuilt and keeps its current value, which
                // is what the down list receives. Those entries are never read on that path.
                if (type==0)
                {
                 DOWNBids= new String[auxDOWN][3];

                 for (int DOWN=0;DOWN<auxDOWN;DOWN++)
                    {   
                        DOWNBids[DOWN]=this.DOWNHData.get(DOWN);
                     } 
                    DOWNHData=new ArrayList<>();
                    
                }
               
               // add(i, ...) appends, because each period adds exactly one entry to both lists in
               // either branch.
               UPHourData.add(i,UPBids);
               DOWNHourData.add(i,DOWNBids);
            
                }
       else {
                 // With no sheet for the period, one zero bid {"0","0","0"} stands for both
                 // directions, and the same array goes into both lists.
                 UPBids= new String[1][3];
                 
                 UPBids[0][0]= "0";
                 UPBids[0][1]="0";
                 UPBids[0][2]="0";
                 
                 UPHourData.add(i,UPBids);
                
            DOWNHourData.add(i,UPBids);
           }
            
        }
        
    }
        
     catch (BiffException e) 
            {throw new IOException(e);}

       }
       else{
           //Portugal
            
       names[3]="SecondaryPT.xls";
       
       // PT bids in separate mode, loaded with the same sheet-name, row and sign rules as the
       // merged file.
       auxNames = String.join(File.separator, names);
       File inputWorkbook = new File (System.getProperty("user.dir").concat(auxNames));
      
       try {
      Secondary = Workbook.getWorkbook(inputWorkbook);
            
            String sheetName="";
            String[] UPData= new String[3];
            String[] DOWNData= new String[3];
            
            for (int i=0;i<size;i++)
                
            {  
                sheetName="Period "+String.valueOf(i+1);
               
                
                Sheet Hour=Secondary.getSheet(sheetName);
                if (Hour==null)
                {   sheetName="Period"+String.valueOf(i+1);
                    
                    Hour=Secondary.getSheet(sheetName);
                    if (Hour==null)
                    {   sheetName=String.valueOf(i+1);
                        Hour=Secondary.getSheet(sheetName);
                        if (Hour==null)
                        {
                            sheetName="Sheet"+String.valueOf(i+1);
                            Hour=Secondary.getSheet(sheetName);
                        }
                    }
                }
                if (Hour!=null){
                int auxUP=0;
                int auxDOWN=0;
               // Same full-sheet scan as the merged branch; a non-numeric column-1 cell in any row
               // aborts the load.
               for(int r=0;r< Hour.getRows();r++){
                  for( int c= 0;c<Hour.getColumns();c++) 
                 {
                  Cell cell = Hour.getCell(c, r);
                  if (c==1)
                  {
                      if (Double.parseDouble(String.valueOf(cell.getContents().replace(",",".")))<0 && type==0 ) 
                     {
                          
                             if (Hour.getCell(0, r)!=null && Hour.getCell(2, r)!=null)
                             {
                                 
                                  if(Hour.getCell(0, r).getType() != CellType.EMPTY && Hour.getCell(2, r).getType() != CellType.EMPTY)
                                  { 
                                      DOWNData=new String[3];
                                      DOWNData[0]=String.valueOf(Hour.getCell(0, r).getContents());
                                      DOWNData[c]=String.valueOf(cell.getContents().replace(",","."));
                                      DOWNData[2]=String.valueOf(Hour.getCell(2, r).getContents().replace(",","."));

                                      DOWNHData.add(auxDOWN, DOWNData);
                                      auxDOWN++;
                                   }
                             }
                     
                     }
              
                      else if (Double.parseDouble(String.valueOf(cell.getContents().replace(",",".")))>0 )
                     {
                         if (Hour.getCell(0, r)!=null && Hour.getCell(2, r)!=null)
                             {
                                  if(Hour.getCell(0, r).getType() != CellType.EMPTY && Hour.getCell(2, r).getType() != CellType.EMPTY)
                                  { 
                                      UPData=new String[3];
                                      UPData[0]=String.valueOf(Hour.getCell(0, r).getContents());
                                      UPData[c]=String.valueOf(cell.getContents().replace(",","."));
                                      UPData[2]=String.valueOf(Hour.getCell(2, r).getContents().replace(",","."));
                                      UPHData.add(auxUP, UPData);
                                      auxUP++;
                                   }
                             }  
                     }
                  }
                  
                 }
                 
                  
              }
                 
            // PT up bids of period i+1, copied from the gathered rows before the list is emptied.
            PTUP= new String[auxUP][3];
            
            for (int UP=0;UP<auxUP;UP++)
            {   
                PTUP[UP]=this.UPHData.get(UP);
            } 
            
           UPHData=new ArrayList<>();
           
                if (type==0)
                {
                 // PT down bids are only rebuilt when type is 0, as in the merged branch.
                 PTDown= new String[auxDOWN][3];

                 for (int DOWN=0;DOWN<auxDOWN;DOWN++)
                    {   
                        PTDown[DOWN]=this.DOWNHData.get(DOWN);
                     } 
                    DOWNHData=new ArrayList<>();
                    
                }
               
               // One PT entry per period in each list keeps index i equal to period i+1.
               PTUPHourData.add(i,PTUP);
               PTDOWNHourData.add(i,PTDown);
            
                }
       else {
                 // A missing PT sheet gets the same single zero bid for both directions.
                 PTUP= new String[1][3];
                 
                 PTUP[0][0]= "0";
                 PTUP[0][1]="0";
                 PTUP[0][2]="0";
                 
                 PTUPHourData.add(i,PTUP);
                
             // As in the coupled case, the zero bid also stands for down.
             PTDOWNHourData.add(i,PTUP);
           }
            
        }
        
    }
        
     catch (BiffException e) 
            {throw new IOException(e);}
     
           //Spain
            
      names[3]="SecondaryES.xls"; 
       
       // ES bids are loaded in their own try block, after the PT one, so a damaged PT file stops
       // the method before the ES file is opened.
       auxNames = String.join(File.separator, names);
       File inputWorkbook2 = new File (System.getProperty("user.dir").concat(auxNames));
       
       Workbook Secondary2;
       try {
      Secondary2 = Workbook.getWorkbook(inputWorkbook2);
            
            String sheetName="";
            String[] UPData= new String[3];
            String[] DOWNData= new String[3];
            
            for (int i=0;i<size;i++)
                
            {  
                sheetName="Period "+String.valueOf(i+1);
               
                
                Sheet Hour=Secondary2.getSheet(sheetName);
                if (Hour==null)
                {   sheetName="Period"+String.valueOf(i+1);
                    
                    Hour=Secondary2.getSheet(sheetName);
                    if (Hour==null)
                    {   sheetName=String.valueOf(i+1);
                        Hour=Secondary2.getSheet(sheetName);
                        if (Hour==null)
                        {
                            sheetName="Sheet"+String.valueOf(i+1);
                            Hour=Secondary2.getSheet(sheetName);
                        }
                    }
                }
                if (Hour!=null){
                int auxUP=0;
                int auxDOWN=0;
               // Same scan and sign rules as the PT sheets, applied to the ES workbook.
               for(int r=0;r< Hour.getRows();r++){
                  for( int c= 0;c<Hour.getColumns();c++) 
                 {
                  Cell cell = Hour.getCell(c, r);
                  if (c==1)
                  {
                      if (Double.parseDouble(String.valueOf(cell.getContents().replace(",",".")))<0 && type==0 ) 
                     {
                          
                             if (Hour.getCell(0, r)!=null && Hour.getCell(2, r)!=null)
                             {
                                 
                                  if(Hour.getCell(0, r).getType() != CellType.EMPTY && Hour.getCell(2, r).getType() != CellType.EMPTY)
                                  { 
                                      DOWNData=new String[3];
                                      DOWNData[0]=String.valueOf(Hour.getCell(0, r).getContents());
                                      DOWNData[c]=String.valueOf(cell.getContents().replace(",","."));
                                      DOWNData[2]=String.valueOf(Hour.getCell(2, r).getContents().replace(",","."));

                                      DOWNHData.add(auxDOWN, DOWNData);
                                      auxDOWN++;
                                   }
                             }
                     
                     }
              
                      else if (Double.parseDouble(String.valueOf(cell.getContents().replace(",",".")))>0 )
                     {
                         if (Hour.getCell(0, r)!=null && Hour.getCell(2, r)!=null)
                             {
                                  if(Hour.getCell(0, r).getType() != CellType.EMPTY && Hour.getCell(2, r).getType() != CellType.EMPTY)
                                  { 
                                      UPData=new String[3];
                                      UPData[0]=String.valueOf(Hour.getCell(0, r).getContents());
                                      UPData[c]=String.valueOf(cell.getContents().replace(",","."));
                                      UPData[2]=String.valueOf(Hour.getCell(2, r).getContents().replace(",","."));
                                      UPHData.add(auxUP, UPData);
                                      auxUP++;
                                   }
                             }  
                     }
                  }
                  
                 }
                 
                  
              }
                 
            // ES up bids of period i+1.
            ESUP= new String[auxUP][3];
            
            for (int UP=0;UP<auxUP;UP++)
            {   
                ESUP[UP]=this.UPHData.get(UP);
            } 
            
           UPHData=new ArrayList<>();
           
                if (type==0)
                {
                 // ES down bids only when type is 0.
                 ESDown= new String[auxDOWN][3];

                 for (int DOWN=0;DOWN<auxDOWN;DOWN++)
                    {   
                        ESDown[DOWN]=this.DOWNHData.get(DOWN);
                     } 
                    DOWNHData=new ArrayList<>();
                    
                }
               
               // One ES entry per period in each list, so index i stays period i+1.
               ESUPHourData.add(i,ESUP);
               ESDOWNHourData.add(i,ESDown);
            
                }
       else {
                 // A missing ES sheet gets a single zero bid for both directions.
                 ESUP= new String[1][3];
                 
                 ESUP[0][0]= "0";
                 ESUP[0][1]="0";
                 ESUP[0][2]="0";
                 
                 ESUPHourData.add(i,ESUP);
                
             ESDOWNHourData.add(i,ESUP);
           }
            
        }
        
    }
        
     catch (BiffException e) 
            {throw new IOException(e);}
     }
    
    }
    
     /**
      * Clears every period and direction and writes the band results. Depending on type it then
      * writes either the per-period selection workbooks or the energy results. needs2 is only read
      * when Coupled is not 1, so it may be null in merged mode.
      */
     public void SecBand_Results(double[][] needs, double[][] needs2) throws IOException
    {
        // Bids are loaded first, for needs.length periods, which equals size.
        LoadSecondary(needs.length);
        
        String output = "";
        String outputPT = "";
        String outputES = "";  
        String outputSec = "";
        String outputSecPT = "";
        String outputSecES = "";
        
       // The Tertiary workbooks supply the sheets from which accepted bids are deleted:
       // Tertiary.xls in merged mode, TertiaryPT.xls and TertiaryES.xls otherwise.
       names= new String[]{"","in",folder,"Tertiary.xls"};
       auxNames = String.join(File.separator, names);
       String input = System.getProperty("user.dir").concat(auxNames);
       
       names[3]="TertiaryPT.xls";
       auxNames = String.join(File.separator, names);
       String inputPT = System.getProperty("user.dir").concat(auxNames); 
       
       names[3]="TertiaryES.xls";
       auxNames = String.join(File.separator, names);
       String inputES= System.getProperty("user.dir").concat(auxNames); 
       
       
       // Selection workbooks: wb3 gets one sheet per period for the merged or PT market and wb3E
       // for ES. They are only filled and saved when type is 0.
       HSSFWorkbook wb3=new HSSFWorkbook();
       HSSFWorkbook wb3E=new HSSFWorkbook();
       POIFSFileSystem fs = null;
       POIFSFileSystem fsS = null;
       
       HSSFWorkbook wbPT = null;
       HSSFWorkbook wbES = null;
     
        // Only the Tertiary workbooks of the active mode are opened, and they must exist; wbES
        // stays null in merged mode.
        if(Coupled==0)
        {
        fs = new POIFSFileSystem( new FileInputStream(inputPT));
        wbPT = new HSSFWorkbook(fs);  
        
         fsS = new POIFSFileSystem( new FileInputStream(inputES));
        wbES = new HSSFWorkbook(fsS);
        }
        else
        {
        fs = new POIFSFileSystem( new FileInputStream(input));
        wbPT = new HSSFWorkbook(fs);  
             }
        // On the energy path the energy needs are loaded first, because the clearing loop below
        // writes contracted energy against them.
        if(type != 0) 
        {   
           LoadENeeds();
           
          if(Coupled==1){Econtract= new double[2*this.size];}
          else
          {
          EcontractPT= new double[2*this.size];
          EcontractES= new double[2*this.size];
          }
        }
        
       // The selection workbooks are saved under the in folder as SecondaryE*.xls, while the band
       // results go under outputDir.
       names= new String[]{"","in",folder,"SecondaryE.xls"};
       if (Coupled==1)
       {
       auxNames = String.join(File.separator, names);
        output = System.getProperty("user.dir").concat(auxNames);
        
         outputSec = String.join(File.separator, new String[]{this.outputDir,"SecondaryOutput.xls"});
       }
       else
       {
       names[3]="SecondaryEPT.xls"; 
       auxNames = String.join(File.separator, names);
        outputPT = System.getProperty("user.dir").concat(auxNames); 
        
        outputSecPT = String.join(File.separator, new String[]{this.outputDir,"SecondaryOutputPT.xls"});
       
       names[3]="SecondaryEES.xls"; 
        auxNames = String.join(File.separator, names);
        outputES = System.getProperty("user.dir").concat(auxNames);
         outputSecES = String.join(File.separator, new String[]{this.outputDir,"SecondaryOutputES.xls"});
       }
      

        HSSFSheet sheeto=null;//pt
        HSSFSheet sheetoE=null;//es
        HSSFCell cell00=null;
        HSSFCell cell01=null;
        HSSFCell cell02=null;
        HSSFCell cell03=null;
        
        HSSFCell cell04=null;
        HSSFCell cell05=null;
        HSSFCell cell06=null;
        
        HSSFSheet sheet1=null;
        HSSFSheet sheet2=null;
        HSSFWorkbook wb=null;
        HSSFWorkbook wb2=null;
        
        HSSFRow row=null;
        HSSFRow row2=null;
        
        // wb holds the band results of the merged or PT market. wb2, made only in separate mode,
        // holds ES with its own header row.
        wb=new HSSFWorkbook();
        sheet1=wb.createSheet("Results");
        row=sheet1.createRow(0);
        
         if(Coupled==0){
        wb2=new HSSFWorkbook();
        sheet2=wb2.createSheet("Results");
        row2=sheet2.createRow(0);
        
      row2.createCell(0).setCellValue("Period");
      row2.createCell(1).setCellValue("Up Needs (MW)");
      row2.createCell(2).setCellValue("Down Needs (MW)");
      row2.createCell(3).setCellValue("Up Power (MW)");
      row2.createCell(4).setCellValue("Down Power (MW)");
      row2.createCell(5).setCellValue("Up Price (€/MW)");
      row2.createCell(6).setCellValue("Down Price (€/MW)");   
         }
        
      cell00= row.createCell(0);
      cell00.setCellValue("Period");  //0        
      cell01= row.createCell(1);
      cell01.setCellValue("Up Needs (MW)");
      cell02= row.createCell(2);
      cell02.setCellValue("Down Needs (MW)");
      cell03= row.createCell(3);
      cell03.setCellValue("Up Power (MW)");
      cell04= row.createCell(4);
      cell04.setCellValue("Down Power (MW)");
      cell05= row.createCell(5);
      cell05.setCellValue("Up Price (€/MW)");
      cell06= row.createCell(6);
      cell06.setCellValue("Down Price (€/MW)");
    
      
      if(Coupled==1){
      int aux2=0;
        double energyUp= 0.0;
      double energyDown=0.0;
      double levelpriceup=0.0;
      double levelpricedown=0.0;
      
      // Placeholder stored for any direction that is not cleared; every such slot refers to this
      // one array.
      String[][] aux={{"0","0","0"}};
         for (int i=0;i<needs.length;i++)   
         {      
             
               energyUp= 0.0;
      energyDown=0.0;
      levelpriceup=0.0;
      levelpricedown=0.0;
             // aux2 is always i+1, so UPHourData.get(aux2-1) holds period i+1's bids and s1 names
             // its sheet.
             aux2++;
             String s1="Period "+String.valueOf(aux2);
             
             // In coupled mode one selection sheet is created per period, and the down results
             // of the period go onto the same sheet below the up rows.
             if(type==0) 
          {sheeto=wb3.createSheet(s1);aux3=0;}
          
             // The up side clears only with a positive need and at least one bid. Otherwise the
             // placeholder fills slot 2i.
             if (needs[i][1]>0 && UPHourData.get(aux2-1).length>0 )
                {
                 // Only when type is 0 is the output path passed, which makes price_sorting copy
                 // each accepted bid onto the period sheet. With null it still deletes accepted
                 // rows from the Tertiary sheet.
                 if(type==0) 
             {Results.add(2*i,price_sorting(UPHourData.get(aux2-1) ,needs[i][1], scheme,i,wbPT,output,0,sheeto));}
                 else 
              {Results.add(2*i,price_sorting(UPHourData.get(aux2-1) ,needs[i][1], scheme,i,wbPT,null,0,sheeto));}
               for(int j=0;j<Results.get(2*i).length;j++){ energyUp+= Double.valueOf(Results.get(2*i)[j][1]);
               // Scheme 1 builds a quantity-weighted price: bids of 10 MW at 20 and 5 MW at 30
               // give (200 + 150) / 15 = 23.33. Otherwise the price of the last row, the last bid
               // accepted, is used, which is 30 here.
               if (scheme==1){levelpriceup+= Double.valueOf(Results.get(2*i)[j][1])*Double.valueOf(Results.get(2*i)[j][2]);}
            }
               // A lone zero bid is accepted with quantity 0, so 0/0 gives NaN here. round then
               // returns 0.0, because Math.round of NaN is 0.
               if(scheme==1){levelpriceup=round(levelpriceup/energyUp,2);}
               else{levelpriceup=Double.valueOf(Results.get(2*i)[Results.get(2*i).length-1][2]);}
         } else {
               Results.add(2*i,aux);
                }
               
             
             if(type==0){
             // Down selections sum negative quantities, so energyDown is negative and the weighted
             // price, a ratio of two negative sums, comes out positive.
             if (needs[i][0]<0 && DOWNHourData.get(aux2-1).length>0)
             {Results.add((2*i)+1,price_sorting(DOWNHourData.get(aux2-1),needs[i][0], scheme,i,wbPT,output,0,sheeto)); for(int j=0;j<Results.get((2*i)+1).length;j++){ energyDown+= Double.valueOf(Results.get((2*i)+1)[j][1]);if (scheme==1){levelpricedown+= Double.valueOf(Results.get((2*i)+1)[j][1])*Double.valueOf(Results.get((2*i)+1)[j][2]);}
             }   if(scheme==1){levelpricedown=round(levelpricedown/energyDown,2);}
               else{levelpricedown=Double.valueOf(Results.get((2*i)+1)[Results.get((2*i)+1).length-1][2]);}}          
             else
              {Results.add((2*i)+1,aux);
               
              }} else {
               // Energy path: no down bids are cleared. Down mirrors the up result with the same
               // price and energy -energyUp.
               Results.add((2*i)+1,aux);
               levelpricedown=levelpriceup;
               energyDown= -energyUp;
               
                // With procurement 1, energyUp 40 gives energyDown -20 instead of -40.
                if (procurement==1){energyDown=energyUp/-2;}
                
                // The up contract is the smaller of cleared up energy and up energy need, and the
                // down contract the larger of the two down values. energyUp 40 with need 25 gives
                // 25, and energyDown -20 with need -30 gives -20.
                if (energyUp>Eneeds[2*i]){Econtract[2*i]=Eneeds[2*i];}
                else {Econtract[2*i]=energyUp;}
                
                if (energyDown<Eneeds[(2*i)+1]){Econtract[(2*i)+1]=Eneeds[(2*i)+1];}
                else {Econtract[(2*i)+1]=energyDown;}
                }
           
              sheet1=wb.getSheet("Results") ;
                
               // Rows are appended after the last physical row, and the period column is the new
               // row count minus the header, so the first data row gets 2 - 1 = 1.
               row=sheet1.createRow(sheet1.getPhysicalNumberOfRows());   

              cell00= row.createCell(0);
              cell00.setCellValue(sheet1.getPhysicalNumberOfRows()-1);  //0        
              cell01= row.createCell(1);
              cell01.setCellValue(needs[i][1]);  //1 up needs
              cell02= row.createCell(2);
              cell02.setCellValue(needs[i][0]);
              cell03= row.createCell(3);
              cell03.setCellValue(energyUp);
              cell04= row.createCell(4);
              cell04.setCellValue(energyDown);
              cell05= row.createCell(5);
              cell05.setCellValue(levelpriceup);
              cell06= row.createCell(6);
              cell06.setCellValue(levelpricedown);
        }
         // The band results file is created or overwritten on every run.
         FileOutputStream fileOut = new FileOutputStream(outputSec);
         HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
         wb.write(fileOut);
         fileOut.flush();
         fileOut.close();
         fileOut=null;
         System.gc();
      }
      else{
      // Separate mode: PT is cleared first into wb and wb3, then ES into wb2 and wb3E, each with
      // its own period counter.
      int aux2=0;
      double energyUp= 0.0;
      double energyDown=0.0;
      double levelpriceup=0.0;
      double levelpricedown=0.0;
      
      String[][] aux={{"0","0","0"}};
         for (int i=0;i<needs.length;i++)   
         {      
               energyUp= 0.0;
      energyDown=0.0;
      levelpriceup=0.0;
      levelpricedown=0.0;
             aux2++;
             String s1="Period "+String.valueOf(aux2);    //PT
             
             if(type==0) 
          {sheeto=wb3.createSheet(s1);aux3=0;}//PT
          
             // PT clearing follows the merged loop, using the PT hour lists and ResultsPT.
             if (needs[i][1]>0 && PTUPHourData.get(aux2-1).length>0 )
                {
                 // As in merged mode, only type 0 writes selection rows, but accepted rows are
                 // deleted from the PT Tertiary sheet either way.
                 if(type==0) {ResultsPT.add(2*i,price_sorting(PTUPHourData.get(aux2-1) ,needs[i][1], scheme,i,wbPT,outputPT,0,sheeto));}//PT
                 else {ResultsPT.add(2*i,price_sorting(PTUPHourData.get(aux2-1) ,needs[i][1], scheme,i,wbPT,null,0,sheeto));} //PT              
               for(int j=0;j<ResultsPT.get(2*i).length;j++){ energyUp+= Double.valueOf(ResultsPT.get(2*i)[j][1]);
               if (scheme==1){levelpriceup+= Double.valueOf(ResultsPT.get(2*i)[j][1])*Double.valueOf(ResultsPT.get(2*i)[j][2]);}
            }
              if (scheme==1){levelpriceup=round(levelpriceup/energyUp,2);}
               else{
                      levelpriceup=Double.valueOf(ResultsPT.get(2*i)[ResultsPT.get(2*i).length-1][2]);
                   }
         } else 
          {ResultsPT.add(2*i,aux);}
               
             
             if(type==0){
             // PT down bids are cleared only when type is 0 and the period has a negative need and
             // at least one down bid.
             if (needs[i][0]<0 && PTDOWNHourData.get(aux2-1).length>0)
             {ResultsPT.add((2*i)+1,price_sorting(PTDOWNHourData.get(aux2-1),needs[i][0], scheme,i,wbPT,outputPT,0,sheeto)); for(int j=0;j<ResultsPT.get((2*i)+1).length;j++){ energyDown+= Double.valueOf(ResultsPT.get((2*i)+1)[j][1]);
             
             if (scheme==1){levelpricedown+= Double.valueOf(ResultsPT.get((2*i)+1)[j][1])*Double.valueOf(ResultsPT.get((2*i)+1)[j][2]);}
             }  
            if (scheme==1){levelpricedown=round(levelpricedown/energyDown,2);}
               else{
                      levelpricedown=Double.valueOf(ResultsPT.get((2*i)+1)[ResultsPT.get((2*i)+1).length-1][2]);
                   }}             
            
              else{ResultsPT.add((2*i)+1,aux);}} 
             else {
               // PT energy path: down mirrors up, halved when procurement is 1.
               ResultsPT.add((2*i)+1,aux);
               levelpricedown=levelpriceup;
               energyDown= -energyUp;
               
                if (procurement==1){energyDown=energyUp/-2;}
                
                // Same min and max rule as merged mode, applied against the PT energy needs.
                if (energyUp>EneedsPT[2*i]){EcontractPT[2*i]=EneedsPT[2*i];}
                else {EcontractPT[2*i]=energyUp;}
                
                if (energyDown<EneedsPT[(2*i)+1]){EcontractPT[(2*i)+1]=EneedsPT[(2*i)+1];}
                else {EcontractPT[(2*i)+1]=energyDown;}
                
                }
           
              // The PT row numbering follows the same rule as merged mode: period = physical rows
              // - 1.
              sheet1=wb.getSheet("Results") ;
                
               row=sheet1.createRow(sheet1.getPhysicalNumberOfRows());   

              cell00= row.createCell(0);
              cell00.setCellValue(sheet1.getPhysicalNumberOfRows()-1);  //0        
              cell01= row.createCell(1);
              cell01.setCellValue(needs[i][1]);  //1 up needs
              cell02= row.createCell(2);
              cell02.setCellValue(needs[i][0]);
              cell03= row.createCell(3);
              cell03.setCellValue(energyUp);
              cell04= row.createCell(4);
              cell04.setCellValue(energyDown);
              cell05= row.createCell(5);
              cell05.setCellValue(levelpriceup);
              cell06= row.createCell(6);
              cell06.setCellValue(levelpricedown);
        }
         // PT band results are written before ES clearing starts.
         FileOutputStream fileOut = new FileOutputStream(outputSecPT);
         HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
         wb.write(fileOut);
         fileOut.flush();
         fileOut.close();
         fileOut=null;
         System.gc();
      
      //Spain
      
       aux2=0;
       // Counters and sums are reset so ES periods restart at 1.
       energyUp= 0.0;
      energyDown=0.0;
      levelpriceup=0.0;
      levelpricedown=0.0;
      
       // A fresh placeholder array for the ES slots.
       aux=new String[][]{{"0","0","0"}};
         // The ES loop runs over needs2 with the same steps, writing into wb2 and wb3E.
         for (int i=0;i<needs2.length;i++)   
         {    
               energyUp= 0.0;
      energyDown=0.0;
      levelpriceup=0.0;
      levelpricedown=0.0;
             aux2++;
             String s1="Period "+String.valueOf(aux2);    //ES
             
             // Each ES period gets its own sheet in wb3E, and aux3E restarts at 0.
             if(type==0) 
          {sheetoE=wb3E.createSheet(s1);aux3E=0;}//ES
          
             if (needs2[i][1]>0 && ESUPHourData.get(aux2-1).length>0 )
                {
                 // Option 1 makes price_sorting use aux3E as the ES row offset. On the energy path
                 // option 0 is passed but no sheet is written, and the offsets are only changed
                 // when type is 0.
                 if(type==0) {ResultsES.add(2*i,price_sorting(ESUPHourData.get(aux2-1) ,needs2[i][1], scheme,i,wbES,outputES,1,sheetoE));}//ES
                 else {ResultsES.add(2*i,price_sorting(ESUPHourData.get(aux2-1) ,needs2[i][1], scheme,i,wbES,null,0,sheetoE));} //ES              
               for(int j=0;j<ResultsES.get(2*i).length;j++){ energyUp+= Double.valueOf(ResultsES.get(2*i)[j][1]);
               if (scheme==1){levelpriceup+= Double.valueOf(ResultsES.get(2*i)[j][1])*Double.valueOf(ResultsES.get(2*i)[j][2]);}
            }
              if (scheme==1){levelpriceup=round(levelpriceup/energyUp,2);}
               else{
                      levelpriceup=Double.valueOf(ResultsES.get(2*i)[ResultsES.get(2*i).length-1][2]);
                   }
         } else 
          {ResultsES.add(2*i,aux);}
               
             
             if(type==0){
             // ES down bids are cleared against the negative ES need, into slot 2i+1.
             if (needs2[i][0]<0 && ESDOWNHourData.get(aux2-1).length>0)
             {ResultsES.add((2*i)+1,price_sorting(ESDOWNHourData.get(aux2-1),needs2[i][0], scheme,i,wbES,outputES,1,sheetoE)); for(int j=0;j<ResultsES.get((2*i)+1).length;j++){ energyDown+= Double.valueOf(ResultsES.get((2*i)+1)[j][1]);
             
             if (scheme==1){levelpricedown+= Double.valueOf(ResultsES.get((2*i)+1)[j][1])*Double.valueOf(ResultsES.get((2*i)+1)[j][2]);}
             }  
            if (scheme==1){levelpricedown=round(levelpricedown/energyDown,2);}
               else{
                      levelpricedown=Double.valueOf(ResultsES.get((2*i)+1)[ResultsES.get((2*i)+1).length-1][2]);
                   }}             
            
              else{ResultsES.add((2*i)+1,aux);}} 
             else {
               // ES energy path: down mirrors up, halved when procurement is 1.
               ResultsES.add((2*i)+1,aux);
               levelpricedown=levelpriceup;
               energyDown= -energyUp;
               
                if (procurement==1){energyDown=energyUp/-2;}
                
                // ES contracts use the same min and max rule against EneedsES.
                if (energyUp>EneedsES[2*i]){EcontractES[2*i]=EneedsES[2*i];}
                else {EcontractES[2*i]=energyUp;}
                
                if (energyDown<EneedsES[(2*i)+1]){EcontractES[(2*i)+1]=EneedsES[(2*i)+1];}
                else {EcontractES[(2*i)+1]=energyDown;}
                
                }
           
              // ES rows go to wb2's own Results sheet, so its numbering also starts at 1.
              sheet2=wb2.getSheet("Results") ;
                
               row2=sheet2.createRow(sheet2.getPhysicalNumberOfRows());   

              cell00= row2.createCell(0);
              cell00.setCellValue(sheet2.getPhysicalNumberOfRows()-1);  //0        
              cell01= row2.createCell(1);
              cell01.setCellValue(needs2[i][1]);  //1 up needs
              cell02= row2.createCell(2);
              cell02.setCellValue(needs2[i][0]);
              cell03= row2.createCell(3);
              cell03.setCellValue(energyUp);
              cell04= row2.createCell(4);
              cell04.setCellValue(energyDown);
              cell05= row2.createCell(5);
              cell05.setCellValue(levelpriceup);
              cell06= row2.createCell(6);
              cell06.setCellValue(levelpricedown);
        }       
        // ES band results are written to outputDir.
        FileOutputStream fileOut2 = new FileOutputStream(outputSecES);
         HSSFFormulaEvaluator.evaluateAllFormulaCells(wb2);
         wb2.write(fileOut2);
         fileOut2.flush();
         fileOut2.close();
         fileOut2=null;
         System.gc();
      }
      // The Tertiary workbooks are saved over the files they were read from, now without the
      // accepted rows, so a second run on the same folder sees fewer bids.
      if(Coupled==1)
      {
       FileOutputStream output22 = new FileOutputStream(input);
       HSSFFormulaEvaluator.evaluateAllFormulaCells(wbPT);
       wbPT.write(output22);
       output22.flush();
       output22.close();
       output22=null;
       System.gc();
      }
      else{
       FileOutputStream output22 = new FileOutputStream(inputPT);
       HSSFFormulaEvaluator.evaluateAllFormulaCells(wbPT);
       wbPT.write(output22);
       output22.flush();
       output22.close();
       output22=null;
       System.gc();
      
       FileOutputStream output22S = new FileOutputStream(inputES);
       HSSFFormulaEvaluator.evaluateAllFormulaCells(wbES);
       wbES.write(output22S);
       output22S.flush();
       output22S.close();
       output22S=null;
       System.gc();
       }
      // On the energy path the energy results are written. Otherwise the selection workbooks built
      // by price_sorting are saved.
      if(type!=0)
       {
        SecEnergy_Results();
     }
      else 
      {   
       // In merged mode wb3 goes to SecondaryE.xls; in separate mode wb3 goes to SecondaryEPT.xls
       // and wb3E to SecondaryEES.xls.
       if(Coupled==1)
       {
       FileOutputStream output2 = new FileOutputStream(output);
       HSSFFormulaEvaluator.evaluateAllFormulaCells(wb3);
       wb3.write(output2);
       output2.flush();
       output2.close();
       output2=null;
       System.gc();
       }
       else{
        FileOutputStream output22 = new FileOutputStream(outputPT);
       HSSFFormulaEvaluator.evaluateAllFormulaCells(wb3);
       wb3.write(output22);
       output22.flush();
       output22.close();
       output22=null;
       System.gc();
       
       FileOutputStream output22S= new FileOutputStream(outputES);
       HSSFFormulaEvaluator.evaluateAllFormulaCells(wb3E);
       wb3E.write(output22S);
       output22S.flush();
       output22S.close();
       output22S=null;
       System.gc();
       }
      }
       
    }
     
    
      /**
       * Writes the energy results: per period the energy needs, the contracted energy from band
       * clearing, the type value and the day-ahead price. It reads Eneeds and Econtract or their
       * PT and ES versions, so it must run after LoadENeeds and the clearing loop of
       * SecBand_Results.
       */
      public void SecEnergy_Results() throws IOException
    {
        // All three paths are built, but only those of the active mode are written.
        String outputSec = String.join(File.separator, new String[]{this.outputDir,"SecondaryEOutput.xls"});
        String outputSecPT = String.join(File.separator, new String[]{this.outputDir,"SecondaryEOutputPT.xls"});
        String outputSecES = String.join(File.separator, new String[]{this.outputDir,"SecondaryEOutputES.xls"});
  
         // wb takes the merged or PT rows and wb2 the ES rows.
         HSSFWorkbook wb=new HSSFWorkbook();
        
        HSSFWorkbook wb2=new HSSFWorkbook();
        
        HSSFSheet sheet1=null;
        
        HSSFSheet sheet2=null;
        HSSFCell cell00=null;
        HSSFCell cell01=null;
        HSSFCell cell02=null;
        HSSFCell cell03=null;
        
        HSSFCell cell04=null;
        HSSFCell cell05=null;
        HSSFCell cell06=null;
               
        HSSFRow row=null;
        HSSFRow row2=null;
  
        sheet1=wb.createSheet("Results");
        row=sheet1.createRow(0);
        cell00= row.createCell(0);
        cell00.setCellValue("Period");  //0        
        cell01= row.createCell(1);
        cell01.setCellValue("Up Needs (MWh)");
        cell02= row.createCell(2);
        cell02.setCellValue("Down Needs (MWh)");
        cell03= row.createCell(3);
        cell03.setCellValue("Up Power (MWh)");
        cell04= row.createCell(4);
        cell04.setCellValue("Down Power (MWh)");
        cell05= row.createCell(5);
        cell05.setCellValue("Up Price (€/MWh)");
        cell06= row.createCell(6);
        cell06.setCellValue("Down Price (€/MWh)");
        
         if (Coupled==1){ 
         // Eneeds.length/2 equals size, so one row is written per period.
         for ( int i=0;i<(Eneeds.length)/2;i++)
         {
              sheet1=wb.getSheet("Results") ;
                
               row=sheet1.createRow(sheet1.getPhysicalNumberOfRows());   

              cell00= row.createCell(0);
              cell00.setCellValue(sheet1.getPhysicalNumberOfRows()-1);  //0        
              cell01= row.createCell(1);
              cell01.setCellValue(Eneeds[2*i]);  //1 up needs
              cell02= row.createCell(2);
              cell02.setCellValue(Eneeds[2*i+1]);
              cell03= row.createCell(3);
              cell03.setCellValue(Econtract[2*i]);
              cell04= row.createCell(4);
              cell04.setCellValue(Econtract[(2*i)+1]);
              cell05= row.createCell(5);
              // The up price column holds type for every row, and the down price column holds the
              // period's day-ahead price from the needs file.
              cell05.setCellValue(this.type);
              cell06= row.createCell(6);
              cell06.setCellValue(needs[i][2]);
        }
     
          // The merged energy results file is overwritten on each run.
          FileOutputStream fileOut2 = new FileOutputStream(outputSec);
       HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
       wb.write(fileOut2);
       fileOut2.flush();
       fileOut2.close();
       fileOut2=null;
       System.gc();
       
         }
         else
         {
           // PT rows take the PT day-ahead prices from needs.
           for ( int i=0;i<(EneedsPT.length)/2;i++)
         {
              sheet1=wb.getSheet("Results") ;
                
               row=sheet1.createRow(sheet1.getPhysicalNumberOfRows());   
              cell00= row.createCell(0);
              
              cell00.setCellValue(sheet1.getPhysicalNumberOfRows()-1);  //0        
              cell01= row.createCell(1);
              cell01.setCellValue(EneedsPT[2*i]);  //1 up needs
              cell02= row.createCell(2);
              cell02.setCellValue(EneedsPT[(2*i)+1]);
              cell03= row.createCell(3);
              cell03.setCellValue(EcontractPT[2*i]);
              cell04= row.createCell(4);
              cell04.setCellValue(EcontractPT[(2*i)+1]);
              cell05= row.createCell(5);
              cell05.setCellValue(this.type);
              cell06= row.createCell(6);
              cell06.setCellValue(needs[i][2]);
        }
      
             FileOutputStream fileOut2 = new FileOutputStream(outputSecPT);
       HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
       wb.write(fileOut2);
       fileOut2.flush();
       fileOut2.close();
       fileOut2=null;
       System.gc();
       
          
        // wb2 starts empty, so the ES workbook gets its own header here.
        sheet2=wb2.createSheet("Results");
        row2=sheet2.createRow(0);
        
      cell00= row2.createCell(0);
      cell00.setCellValue("Period");
      cell01= row2.createCell(1);
      cell01.setCellValue("Up Needs (MWh)");
      cell02= row2.createCell(2);
      cell02.setCellValue("Down Needs (MWh)");
      cell03= row2.createCell(3);
      cell03.setCellValue("Up Power (MWh)");
      cell04= row2.createCell(4);
      cell04.setCellValue("Down Power (MWh)");
      cell05= row2.createCell(5);
      cell05.setCellValue("Up Price (€/MWh)");
      cell06= row2.createCell(6);
      cell06.setCellValue("Down Price (€/MWh)");
       for ( int i=0;i<(EneedsES.length)/2;i++)
         {
               sheet2= wb2.getSheet("Results") ;
               row2= sheet2.createRow(sheet2.getPhysicalNumberOfRows());   
              cell00= row2.createCell(0);
              cell00.setCellValue(sheet2.getPhysicalNumberOfRows()-1);  //0        
              cell01= row2.createCell(1);
              cell01.setCellValue(EneedsES[2*i]);  //1 up needs
              cell02= row2.createCell(2);
              cell02.setCellValue(EneedsES[(2*i)+1]);
              cell03= row2.createCell(3);
              cell03.setCellValue(EcontractES[2*i]);
              cell04= row2.createCell(4);
              cell04.setCellValue(EcontractES[(2*i)+1]);
              cell05= row2.createCell(5);
              cell05.setCellValue(this.type);
              cell06= row2.createCell(6);
              // ES rows take the ES day-ahead prices from needs2.
              cell06.setCellValue(needs2[i][2]);
        }
     
             // ES energy results file.
             FileOutputStream fileOut3 = new FileOutputStream(outputSecES);
       wb2.write(fileOut3);
       fileOut3.flush();
       fileOut3.close();
       fileOut3=null;
       System.gc(); 
         }
    }
    
    
    /**
     * Greedy merit-order selection for one period. Each pass over Test picks the bid with the
     * lowest price in column 2 that is not above aux, and stops once accumulated energy reaches
     * 95% of hourly_need. Test is a row-by-row copy of reserve, so repricing bids to "1000" never
     * alters the caller's arrays. Returns null when
     * reserve is empty. A zero need yields a single "Not used" row, but Results stays null on that
     * path, so the caller also gets null.
     */
    public String[][] price_sorting (String reserve[][], double hourly_need, int scheme,int hour, HSSFWorkbook wb,String output2,int option,HSSFSheet sheetS) throws IOException
    {
        // Accepted bid rows, kept in the order they were accepted.
        ArrayList<String[]> HourResults= new ArrayList<>();
        if (reserve.length!=0)
        {   
        // Test has the shape of reserve, taking every row's width from row 0.
        String[][] Test= new String[reserve.length][reserve[0].length];
        String[][] Results = null;
        
        HSSFRow rowP=null;
       
        for (int j=0;j<reserve.length;j++)
            {for (int i=0;i<reserve[0].length;i++){Test[j][i]=reserve[j][i];}}
            
        // The first pass starts its ceiling at the first bid's price and lowers it to each cheaper
        // or equal price it meets, so it ends on the cheapest bid overall. With equal prices the
        // later index wins because of the <= test.
        double aux= Double.valueOf(reserve[0][2]);
        int ag=0;
        // Accepted quantity so far: positive on the up side, negative on the down side.
        double energy=0;
        
        
        // Up side: a positive need is covered with positive-quantity bids.
        if (hourly_need>0)
        {       
            for (int j = 0; j<Test.length;j++){ 
                // pick the cheapest remaining bid
                ag=-1;
                for (int i = 0; i<Test.length; i++)
                {
                    // Bids are only considered while energy is under 95% of the need; with need
                    // 100, no further bid is taken once energy reaches 95.
                    if (Double.valueOf(Test[i][2])<=aux && energy<0.95*hourly_need)
                    {
                    
                     aux=Double.valueOf(Test[i][2]);
                     ag=i;
                    }
                    else if (energy>=0.95*hourly_need)
                    {
                        i=Test.length;
                        j=Test.length;
                    }
                }
                // No bid is left at or below the ceiling: the need stays partly uncovered.
                if (ag<0) {break;}
                // Later passes use a ceiling of 180, so after the first pick a bid priced above
                // 180 is never chosen, and bids marked "1000" are skipped.
                aux=180;
            
            // Case one: the cheapest bid alone exceeds 95% of the need, so it is taken alone and
            // selection ends. With need 100, a first bid of 120 MW is accepted by itself.
            if (energy==0 && Double.valueOf(Test[ag][1])>0.95*hourly_need)
            {
                j=Test.length;
                
                HourResults.add(Test[ag]);
                energy+=Double.valueOf(Test[ag][1]);
                try {
                      // The accepted bid is looked up in the Tertiary sheet with the same index as
                      // the period, and the first matching row is deleted there.
                      HSSFSheet sheet=wb.getSheetAt(hour);
                    
                      // bids is the last row index plus one, so the scan covers every row present.
                      int bids=sheet.getLastRowNum()+1;
                     
                      for (int i=0;i<bids;i++)
                      {
                                if (sheet.getRow(i)!=null && sheet.getRow(i).getCell(0)!=null && sheet.getRow(i).getCell(1)!=null){
                                // Only rows holding a string name in column 0 and a numeric
                                // quantity in column 1 are matched. Header, blank and blank-typed
                                // rows are skipped.
                                if (sheet.getRow(i).getCell(0).getCellType()==HSSFCell.CELL_TYPE_STRING && sheet.getRow(i).getCell(1).getCellType()==HSSFCell.CELL_TYPE_NUMERIC){
                                // A match needs the same name and a positive quantity, which ties
                                // up bids to the up rows of the sheet.
                                if (sheet.getRow(i).getCell(0).getStringCellValue().equals(Test[ag][0]) && sheet.getRow(i).getCell(1).getNumericCellValue()>0)
                                {
                                    // With no output path no selection row is written, but the
                                    // Tertiary row is still deleted below.
                                    if (output2!=null){
                                    // The output row index is HourResults.size()-1 plus the
                                    // aux3/aux3E offset. The offset lets the down-direction
                                    // results for a period follow the up-direction rows on the
                                    // same sheet, because aux3 toggles at the end of each call
                                    // and is reset to 0 with each period's new sheet.
                                    if(option==0){rowP=sheetS.createRow(HourResults.size()-1+aux3); }
                                    else{rowP=sheetS.createRow(HourResults.size()-1+aux3E); }
                                    
                                    rowP.createCell(0).setCellValue(sheet.getRow(i).getCell(0).getStringCellValue());  //0        
                                    rowP.createCell(1).setCellValue(sheet.getRow(i).getCell(1).getNumericCellValue());
                                    rowP.createCell(2).setCellValue(sheet.getRow(i).getCell(2).getNumericCellValue());
                                    
                                    }
                                    
                                    // Only the first matching row is deleted. Setting i to bids
                                    // ends the scan, and bids was counted before the delete, so
                                    // the shift does not disturb the loop.
                                    removeRow(sheet, i);
                                          i=bids;}}}
                      }
                        } catch (Exception ioe) {            
                            // Any exception while matching or copying is printed and swallowed;
                            // the bid stays accepted either way.
                            ioe.printStackTrace();
                                           }
                        
            }        
            else if (energy+Double.valueOf(Test[ag][1])<0.95*hourly_need){
                // Case two: the bid keeps energy below 95%, so it is accepted and marked, and the
                // search goes on. With need 100, energy 0 and a 40 MW bid, energy becomes 40.
                energy+=Double.valueOf(Test[ag][1]);
                // The untouched reserve row is stored, while the "1000" mark goes on the Test copy
                // only.
                HourResults.add(reserve[ag]);
                try {
                    HSSFSheet sheet=wb.getSheetAt(hour);
                    
                      int bids=sheet.getLastRowNum()+1;
                      for (int i=0;i<bids;i++)
                      {
                                if (sheet.getRow(i)!=null && sheet.getRow(i).getCell(0)!=null && sheet.getRow(i).getCell(1)!=null){
                                if (sheet.getRow(i).getCell(0).getCellType()==HSSFCell.CELL_TYPE_STRING && sheet.getRow(i).getCell(1).getCellType()==HSSFCell.CELL_TYPE_NUMERIC){
                                if (sheet.getRow(i).getCell(0).getStringCellValue().equals(Test[ag][0]) && sheet.getRow(i).getCell(1).getNumericCellValue()>0)
                                {
                                    if (output2!=null){
                                    if(option==0){rowP=sheetS.createRow(HourResults.size()-1+aux3); }
                                    else{rowP=sheetS.createRow(HourResults.size()-1+aux3E); }
                                    rowP.createCell(0).setCellValue(sheet.getRow(i).getCell(0).getStringCellValue());  //0        
                                    rowP.createCell(1).setCellValue(sheet.getRow(i).getCell(1).getNumericCellValue());
                                    rowP.createCell(2).setCellValue(sheet.getRow(i).getCell(2).getNumericCellValue());
                                    }
                                    
                                    removeRow(sheet, i);
                                         i=bids;
                                          }
                                
                                }}
                            
                      }
                        } catch (Exception ioe) {            
                            ioe.printStackTrace();
                                           }
                if (energy<0.95*hourly_need)
                
                { 
                    // mark the bid as used
                    Test[ag][2]="1000";
                }
            }
        else
        {if ((energy+Double.valueOf(Test[ag][1])-hourly_need)<(hourly_need-energy))
            {
               // Case three: this bid would reach 95%, so it is taken only if the overshoot is
               // smaller than the remaining shortfall. With need 100 and energy 80, a 30 MW bid
               // overshoots by 10, less than 20, and is taken; a 50 MW bid overshoots by 30 and is
               // refused.
               energy+=Double.valueOf(Test[ag][1]);
               HourResults.add(Test[ag]);
               try {
                      HSSFSheet sheet=wb.getSheetAt(hour);
                    
                      int bids=sheet.getLastRowNum()+1;
                      for (int i=0;i<bids;i++)
                      {
                                if (sheet.getRow(i)!=null && sheet.getRow(i).getCell(0)!=null && sheet.getRow(i).getCell(1)!=null){
                                if (sheet.getRow(i).getCell(0).getCellType()==HSSFCell.CELL_TYPE_STRING && sheet.getRow(i).getCell(1).getCellType()==HSSFCell.CELL_TYPE_NUMERIC){
                                if (sheet.getRow(i).getCell(0).getStringCellValue().equals(Test[ag][0]) && sheet.getRow(i).getCell(1).getNumericCellValue()>0)
                                {
                                    
                                    if (output2!=null){
                                    if(option==0){rowP=sheetS.createRow(HourResults.size()-1+aux3); }
                                    else{rowP=sheetS.createRow(HourResults.size()-1+aux3E); }
                                    rowP.createCell(0).setCellValue(sheet.getRow(i).getCell(0).getStringCellValue());  //0        
                                    rowP.createCell(1).setCellValue(sheet.getRow(i).getCell(1).getNumericCellValue());
                                    rowP.createCell(2).setCellValue(sheet.getRow(i).getCell(2).getNumericCellValue());
                                    }
                                    removeRow(sheet, i);
                                    
                                             i=bids;
                            
                                }}}
                      }
                        } catch (Exception ioe) {            
                            ioe.printStackTrace();
                                           }
            
            
            }
            // Selection ends after case three whether or not the bid was taken.
            j=Test.length;
         }
      }
       
        // Results is sized to the accepted count, and each slot is then replaced by the full
        // accepted row, so the rows keep all three columns.
        Results= new String[HourResults.size()][2];
        
        for(int j=0;j<HourResults.size();j++)
        {
            Results[j]=HourResults.get(j);
        }
        }
        else if (hourly_need<0)
        {       
            // The down side mirrors the up side with a negative need and negative quantities,
            // still taking the cheapest price first.
            for (int j = 0; j<Test.length;j++){ 
                // pick the cheapest remaining bid
                ag=-1;
                for (int i = 0; i<Test.length; i++)
                {
                    // Bids are taken while energy is above 95% of the negative need; with need
                    // -100, no further bid is taken once energy reaches -95 or below.
                    if (Double.valueOf(Test[i][2])<=aux && energy>0.95*hourly_need)
                    {
                    
                     aux=Double.valueOf(Test[i][2]);
                     ag=i;
                    }
                    else if (energy<=0.95*hourly_need)
                    {
                        i=Test.length;
                        j=Test.length;
                    }
                }
                if (ag<0) {break;}
                aux=180;
            
            // With need -100, a first down bid of -120 MW is below -95 and is taken alone.
            if (energy==0 && Double.valueOf(Test[ag][1])<0.95*hourly_need)
            {
                j=Test.length;
                
                HourResults.add(Test[ag]);
                energy+=Double.valueOf(Test[ag][1]);
                try {
                      HSSFSheet sheet=wb.getSheetAt(hour);
                    
                      int bids=sheet.getLastRowNum()+1;
                     
                      for (int i=0;i<bids;i++)
                      {
                                if (sheet.getRow(i)!=null && sheet.getRow(i).getCell(0)!=null && sheet.getRow(i).getCell(1)!=null){
                                if (sheet.getRow(i).getCell(0).getCellType()==HSSFCell.CELL_TYPE_STRING && sheet.getRow(i).getCell(1).getCellType()==HSSFCell.CELL_TYPE_NUMERIC){
                                // Down matches need a negative quantity in the Tertiary row, so an
                                // up row of the same name is left alone.
                                if (sheet.getRow(i).getCell(0).getStringCellValue().equals(Test[ag][0]) && sheet.getRow(i).getCell(1).getNumericCellValue()<0)
                                {
                                    if (output2!=null){
                                    if(option==0){rowP=sheetS.createRow(HourResults.size()-1+aux3); }
                                    else{rowP=sheetS.createRow(HourResults.size()-1+aux3E); }
                                    
                                    rowP.createCell(0).setCellValue(sheet.getRow(i).getCell(0).getStringCellValue());  //0        
                                    rowP.createCell(1).setCellValue(sheet.getRow(i).getCell(1).getNumericCellValue());
                                    rowP.createCell(2).setCellValue(sheet.getRow(i).getCell(2).getNumericCellValue());
                                    
                                    }
                                    
                                    removeRow(sheet, i);
                                          i=bids;}}}
                      }
                        } catch (Exception ioe) {            
                            ioe.printStackTrace();
                                           }
                        
            }        
            else if (energy+Double.valueOf(Test[ag][1])>0.95*hourly_need){
                // With need -100, energy 0 and a -40 MW bid, energy becomes -40 and the bid is
                // marked as used.
                energy+=Double.valueOf(Test[ag][1]);
                HourResults.add(reserve[ag]);
                try {
                    HSSFSheet sheet=wb.getSheetAt(hour);
                    
                      int bids=sheet.getLastRowNum()+1;
                      for (int i=0;i<bids;i++)
                      {
                                if (sheet.getRow(i)!=null && sheet.getRow(i).getCell(0)!=null && sheet.getRow(i).getCell(1)!=null){
                                if (sheet.getRow(i).getCell(0).getCellType()==HSSFCell.CELL_TYPE_STRING && sheet.getRow(i).getCell(1).getCellType()==HSSFCell.CELL_TYPE_NUMERIC){
                                if (sheet.getRow(i).getCell(0).getStringCellValue().equals(Test[ag][0]) && sheet.getRow(i).getCell(1).getNumericCellValue()<0)
                                {
                                    if (output2!=null){
                                    if(option==0){rowP=sheetS.createRow(HourResults.size()-1+aux3); }
                                    else{rowP=sheetS.createRow(HourResults.size()-1+aux3E); }
                                    rowP.createCell(0).setCellValue(sheet.getRow(i).getCell(0).getStringCellValue());  //0        
                                    rowP.createCell(1).setCellValue(sheet.getRow(i).getCell(1).getNumericCellValue());
                                    rowP.createCell(2).setCellValue(sheet.getRow(i).getCell(2).getNumericCellValue());
                                    }
                                    
                                    removeRow(sheet, i);
                                         i=bids;
                                          }
                                
                                }}
                            
                      }
                        } catch (Exception ioe) {            
                            ioe.printStackTrace();
                                           }
                if (energy>0.95*hourly_need)
                
                { 
                    // mark the bid as used
                    Test[ag][2]="1000";
                }
            }
        else
        {if ((energy+Double.valueOf(Test[ag][1])-hourly_need)>(hourly_need-energy))
            {
               // With need -100 and energy -80, a -30 MW bid gives -110 + 100 = -10, which is
               // greater than -20, so it is taken. A -50 MW bid gives -30 and is refused.
               energy+=Double.valueOf(Test[ag][1]);
               HourResults.add(Test[ag]);
               try {
                      HSSFSheet sheet=wb.getSheetAt(hour);
                    
                      int bids=sheet.getLastRowNum()+1;
                      for (int i=0;i<bids;i++)
                      {
                                if (sheet.getRow(i)!=null && sheet.getRow(i).getCell(0)!=null && sheet.getRow(i).getCell(1)!=null){
                                if (sheet.getRow(i).getCell(0).getCellType()==HSSFCell.CELL_TYPE_STRING && sheet.getRow(i).getCell(1).getCellType()==HSSFCell.CELL_TYPE_NUMERIC){
                                if (sheet.getRow(i).getCell(0).getStringCellValue().equals(Test[ag][0]) && sheet.getRow(i).getCell(1).getNumericCellValue()<0)
                                {
                                    
                                    if (output2!=null){
                                    if(option==0){rowP=sheetS.createRow(HourResults.size()-1+aux3); }
                                    else{rowP=sheetS.createRow(HourResults.size()-1+aux3E); }
                                    rowP.createCell(0).setCellValue(sheet.getRow(i).getCell(0).getStringCellValue());  //0        
                                    rowP.createCell(1).setCellValue(sheet.getRow(i).getCell(1).getNumericCellValue());
                                    rowP.createCell(2).setCellValue(sheet.getRow(i).getCell(2).getNumericCellValue());
                                    }
                                    removeRow(sheet, i);
                                    
                                             i=bids;
                            
                                }}}
                      }
                        } catch (Exception ioe) {            
                            ioe.printStackTrace();
                                           }
            
            
            }
            j=Test.length;
         }
      }
       
        Results= new String[HourResults.size()][2];
        
        for(int j=0;j<HourResults.size();j++)
        {
            Results[j]=HourResults.get(j);
        }
        }
        else if (hourly_need==0)
        {
            String[] any={"Not used","0","0"};
            HourResults.add(any);
        }
        // With three up bids accepted, aux3 becomes 3, the down bids of the same period go to rows
        // 3 and 4, and that down call sets aux3 back to 0. If the up side was not cleared, the
        // down call finds aux3 at 0 and writes from row 0.
        if(type==0){
            if(option==0){
            if(aux3==0){aux3=HourResults.size();}
            else{aux3=0;}
                    }
            else{
                if(aux3E==0){aux3E=HourResults.size();}
            else{aux3E=0;}}
        }
        return Results;   
        }
        else
        {return null;}
    }
    
    /**
     * Loads energy needs per period into Eneeds, or into EneedsPT and EneedsES. Column 1 holds up
     * and column 2 down, rows 1..size are read, and periods come from column 0. In merged mode the
     * two files are summed row by row.
     */
    public void LoadENeeds () throws IOException
    {
        names= new String[]{"","in",folder,"SecondaryENeedsPT.xls"};
         
        auxNames = String.join(File.separator, names);
        File inputWorkbook = new File (System.getProperty("user.dir").concat(auxNames));
         names[3]="SecondaryENeedsES.xls";
       auxNames = String.join(File.separator, names);
        File inputWorkbook2 = new File (System.getProperty("user.dir").concat(auxNames));
        // Both file paths are built first; merged mode opens both together, and separate mode
        // opens each in its own try.
        if(Coupled==1)
       {
       Workbook Secondary;
        try 
        {
        Secondary = Workbook.getWorkbook(inputWorkbook);
        Sheet Hour = Secondary.getSheet(0);
        Workbook Secondary2 = Workbook.getWorkbook(inputWorkbook2);
            Sheet Hour2 = Secondary2.getSheet(0);
            
            int linha=1;
           // Sized 2*size so each period has an up and a down slot; periods missing from the file
           // stay 0.0.
           Eneeds= new double[size*2]; 
           int auxR=0;
            for ( int i=0;i<size;i++)
            {
                
                      if ( Hour.getCell(0, linha)!=null && Hour2.getCell(0, linha)!=null)
                {
                    if(Hour.getCell(0, linha).getType() != CellType.EMPTY && Hour2.getCell(0, linha).getType() != CellType.EMPTY)
                {
                //Period
                auxR= Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",",".")));
                
                // Period 3 writes slots 4 and 5: column 1 sums into 2*3-2 and column 2 into 2*3-1.
                // Unlike the band needs, these values are not rounded.
                if (auxR <=size && Hour.getCell(1, linha)!=null&& Hour2.getCell(1, linha)!=null)
                {if( Hour.getCell(1, linha).getType() != CellType.EMPTY && Hour2.getCell(1, linha).getType() != CellType.EMPTY)
                    {Eneeds[(2*auxR)-2]= Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",",".")))+Double.valueOf(String.valueOf(Hour2.getCell(1, linha).getContents().replace(",",".")));                
                }
                }
                
                if (auxR <=size && Hour.getCell(2, linha)!=null&& Hour2.getCell(2, linha)!=null)
                {if( Hour.getCell(2, linha).getType() != CellType.EMPTY && Hour2.getCell(2, linha).getType() != CellType.EMPTY)
                    {Eneeds[(2*auxR)-1]= Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",",".")))+Double.valueOf(String.valueOf(Hour2.getCell(2, linha).getContents().replace(",",".")));                
                }
                }
         
              }}linha++;
                
            }
        }
         catch (BiffException e) 
            {throw new IOException(e);}
       }
       
       else
       {
       
       Workbook Secondary;
        try 
        {
        Secondary = Workbook.getWorkbook(inputWorkbook);
        Sheet Hour = Secondary.getSheet(0);
            
            int linha=1;
           // PT energy needs only, with the same slot layout and row rules.
           EneedsPT= new double[size*2]; 
           int auxR=0;
            for ( int i=0;i<size;i++)
            {
                
                      if ( Hour.getCell(0, linha)!=null )
                {
                    if(Hour.getCell(0, linha).getType() != CellType.EMPTY)
                {
                //Period
                auxR= Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",",".")));
                
                if (auxR <=size && Hour.getCell(1, linha)!=null)
                {if( Hour.getCell(1, linha).getType() != CellType.EMPTY )
                    {EneedsPT[(2*auxR)-2]= Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",",".")));                
                }
                }
                
                if (auxR <=size && Hour.getCell(2, linha)!=null)
                {if( Hour.getCell(2, linha).getType() != CellType.EMPTY )
                    {EneedsPT[(2*auxR)-1]= Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",",".")));                
                }
                }
         
              }}linha++;
                
            }
        }
         catch (BiffException e) 
            {throw new IOException(e);}
      
       //ES
        try 
        {
        // ES energy needs are read after PT in a separate try, so a damaged PT file stops the
        // method first.
        Workbook Secondary2 = Workbook.getWorkbook(inputWorkbook2);
            Sheet Hour = Secondary2.getSheet(0);
            
            int linha=1;
           // Same two-slots-per-period layout as EneedsPT.
           EneedsES= new double[size*2]; 
           int auxR=0;
            for ( int i=0;i<size;i++)
            {
                
                      if ( Hour.getCell(0, linha)!=null )
                {
                    if(Hour.getCell(0, linha).getType() != CellType.EMPTY )
                {
                //Period
                auxR= Integer.valueOf(String.valueOf(Hour.getCell(0, linha).getContents().replace(",",".")));
                
                if (auxR <=size && Hour.getCell(1, linha)!=null)
                {if( Hour.getCell(1, linha).getType() != CellType.EMPTY )
                    {EneedsES[(2*auxR)-2]= Double.valueOf(String.valueOf(Hour.getCell(1, linha).getContents().replace(",",".")));                
                }
                }
                
                if (auxR <=size && Hour.getCell(2, linha)!=null)
                {if( Hour.getCell(2, linha).getType() != CellType.EMPTY)
                    {EneedsES[(2*auxR)-1]= Double.valueOf(String.valueOf(Hour.getCell(2, linha).getContents().replace(",",".")));                
                }
                }
         
              }}linha++;
                
            }
        }
         catch (BiffException e) 
            {throw new IOException(e);}
       }
       }
  
    /**
     * Rounds to a number of decimals by scaling with 10^places, rounding to a long and dividing
     * back. round(3.2971, 2) becomes 329.71, then 330, then 3.30. Math.round rounds halves upward,
     * so round(-0.125, 2) gives -12.5, then -12, then -0.12.
     */
    public static double round(double value, int places) 
    {
    // Negative places are refused, since 10^places would not be a whole factor.
    if (places < 0) throw new IllegalArgumentException();

    long factor = (long) Math.pow(10, places);
    value = value * factor;
    // NaN becomes 0, and scaled values beyond the long range are clamped to Long.MIN_VALUE or
    // Long.MAX_VALUE.
    long tmp = Math.round(value);
    return (double) tmp / factor;
    }
  
  /**
   * Reads every line of the file as UTF-8; a missing file throws an IOException.
   */
  private List<String> read(Path path) throws IOException 
  {
    return Files.readAllLines(path, StandardCharsets.UTF_8);
  }
    
    /**
     * Deletes one row by moving every row below it up by one, so later rows shift their index down
     * by one; the last row is removed directly instead.
     */
    public static void removeRow(HSSFSheet sheet, int rowIndex) {
	int lastRowNum=sheet.getLastRowNum();
	// Shifting covers any row before the last; an index beyond the last row changes nothing.
	if(rowIndex>=0&&rowIndex<lastRowNum){
            sheet.shiftRows(rowIndex+1,lastRowNum,-1);
	}
	// The last row has nothing below it to shift over it, so its row object is removed.
	if(rowIndex==lastRowNum){
		HSSFRow removingRow=sheet.getRow(rowIndex);
		if(removingRow!=null){
			sheet.removeRow(removingRow);
		}
	}
}

    
}
