/*
 * Command-line helper that walks a directory tree in one of two modes. With numLines=path it
 * counts the lines of every file whose extension is in VALID_FILE_TYPES and prints a total per
 * extension. With findHardCode=path;text;output it finds each line containing the text and writes
 * the file path and line number of every hit to the output file. main parses each key=value
 * argument in turn and dispatches to calcNumLines or findHardCode, which call the recursive
 * walkers getNumLines and getHardcode.
 */
package mdtc.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class CodeStatistics {

    /**
     * Extensions are compared case-sensitively and without the dot, so "Main.JAVA" does not match
     * "java".
     */
    public static final String[] VALID_FILE_TYPES = {"java", "xml", "js", "html", "css", "svg", "h", "hh", "c", "cc", "cpp", "cs", "proto", "csproj", "cmd", "config", "sln", "crt", "bat", "conf", "classpath", "vcxproj", "project"};

    /**
     * Recurses into directories depth first and adds each matching file's line count to result
     * under its extension. An empty validTypes set accepts every extension.
     */
    public void getNumLines(File file, Set<String> validTypes, Map<String, Long> result) throws FileNotFoundException, IOException {
        if (file.isDirectory()) {
            for (File subFile : file.listFiles()) {
                getNumLines(subFile, validTypes, result);
            }
        } else {
            System.out.println("Processing " + file.getAbsolutePath());
        	int pos = file.getName().lastIndexOf(".");
        	// The suffix is everything after the last dot, so "a.tar.gz" gives "gz". With no dot,
        	// pos is -1 and the substring is the whole name.
        	String suffix = file.getName().substring(pos + 1, file.getName().length());
            // Files without a dot are skipped here even though a suffix was computed for them.
            if((pos != -1) && (validTypes.isEmpty() || validTypes.contains(suffix))) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                long num = 0;
                // readLine also returns a final line that has no newline, so a file holding "a\nb"
                // counts 2.
                while ((reader.readLine()) != null) {
                    num++;
                }
                reader.close();

                // The first file of an extension stores its count, and later ones add to the
                // running total. For example, 120 then 80 lines of java give 200.
                if(result.get(suffix) == null) {
                    result.put(suffix, num);
                }
                else {
                    long oldNum = result.get(suffix);
                    result.put(suffix, oldNum + num);
                }
            }
        }
    }


    /**
     * Recurses like getNumLines but collects every line that contains hardcode as a plain
     * substring, together with its 1-based line number.
     */
    public static void getHardcode(File file, String hardcode, Set<HardCodeData> hardCodeDataSet) throws IOException{
        if (file.isDirectory()) {
            for (File subFile : file.listFiles()) {
                getHardcode(subFile, hardcode, hardCodeDataSet);
            }
        } else {
        	int pos = file.getName().lastIndexOf(".");
        	// There is no dot check here. A file without a dot is scanned only if its whole name
        	// equals one of the types.
        	String suffix = file.getName().substring(pos + 1, file.getName().length());
        	Set<String> validTypes =  Sets.newHashSet(VALID_FILE_TYPES);
            if(validTypes.isEmpty() || validTypes.contains(suffix)) {
                System.out.println("Processing " + file.getAbsolutePath());
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line;
                int num = 1 ;
                while ((line = reader.readLine()) != null) {
                    if(line.contains(hardcode)){
                        // HardCodeData defines no equals or hashCode, so the set keeps every hit
                        // as a separate element and its iteration order is unspecified.
                        hardCodeDataSet.add(new HardCodeData(file, line, num));
                    }
                    num++;
                }                
                reader.close();
            }
        }
    }
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
         if (args.length < 1) {
            System.out.println("Please specify at least one argument as follows");
            printCommand();
        } else {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];

                // A value that itself contains "=" splits into more than two parts and is
                // rejected, which also stops all remaining arguments.
                String[] command = arg.split("=");
                if (command.length != 2) {
                    System.out.println("Wrong format of argument " + arg);
                    printCommand();
                    return;
                }

                String argType = command[0];
                String argValue = command[1];

                // Keys are case-insensitive, and an unrecognized key is skipped without a message.
                if (argType.equalsIgnoreCase("numLines")) {
                    System.out.println("Start calcaulating number of lines in folder: " + argValue +" ...");
                    Map<String, Long> result = calcNumLines(argValue, VALID_FILE_TYPES);
                    System.out.println();
                    for(String type : result.keySet()) {
                        long numLines = result.get(type);

                        System.out.println("***************************************************");
                        System.out.println("Total num of lines: " + numLines + " for type " + type);
                    }
                } else if (argType.equalsIgnoreCase("findHardCode")) {
                    // Expects exactly path;text;outputFile, so the searched text cannot contain a
                    // semicolon.
                    String[] str = argValue.split(";");
                    if(str.length != 3){
                        System.out.println("Wrong findHardCode argument " + arg);
                        return;
                    }
                    String path = str[0];
                    String hardcode = str[1];
                    String outputFilePath = str[2];
                    findHardCode(path, hardcode, outputFilePath);
                }
            }
        }
    }


    private static void findHardCode(String path, String hardcode, String outputFilePath) {
    	 try {
    		 Set<HardCodeData> hardCodeDataSet = Sets.newHashSet();
			getHardcode(new File(path), hardcode, hardCodeDataSet);
			File outputFile = new File(outputFilePath);
			// Writes the toString of each hit on its own line and replaces any existing output
			// file. Only the path and line number are saved, not the line text.
			FileUtils.writeLines(outputFile, hardCodeDataSet);
		} catch (IOException e) {
			Logger.getLogger(CodeStatistics.class.getName()).log(Level.SEVERE, null, e);
            e.printStackTrace();
		}
	}

	private static void printCommand() {
        System.out.println("*****************CORRECT FORMAT*************************");
        System.out.println("To calculate number of lines: ");
        System.out.println("numLines=path");
        System.out.println("********************************************************");
        System.out.println("To find hardCode");
        System.out.println("findHardCode=path;hardCode;outputFilePath");
        System.out.println("********************************************************");

    }

    /**
     * Any I/O error during the walk is logged and the partly filled map is returned. The totals
     * then cover only the files visited before the failure.
     */
    private static Map<String, Long> calcNumLines(String folder, String [] validTypes) {
        Map<String, Long> result = Maps.newHashMap();
        Set<String> types = Sets.newHashSet(validTypes);
        try {
            CodeStatistics numLineStatistics = new CodeStatistics();
            numLineStatistics.getNumLines(new File(folder), types, result);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CodeStatistics.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CodeStatistics.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    
    /**
     * Represents one search hit. The matched line text is kept, but toString prints only the file
     * path and line number.
     */
    public static class HardCodeData{
        private final File file;
        private final String line;
        private final int lineNum;
        
        public HardCodeData(File file, String line, int lineNum) {
            this.file = file;
            this.line = line;
            this.lineNum = lineNum;
        }

        public File getFile() {
            return file;
        }

        public String getLine() {
            return line;
        }  

        public int getLineNum() {
            return lineNum;
        }

        @Override
        public String toString() {
            return "File = " + file.getAbsolutePath() + " | LineNumber = " + lineNum;
        } 
    }
}
