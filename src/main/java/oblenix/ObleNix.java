package oblenix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class ObleNix {	
	public static void main(String[] args) throws IOException {
		initializeParameters(args);
		run();
	}

	public static void usage(){
		System.out.println("Usage: java -jar ObleNix.jar -r <reference_genome.fa> -b <sample_sorted_indexed.bam> [options]");
		System.out.println("");
		System.out.println("Input options:");
		System.out.println("");
		System.out.println("    -r PATH     path for indexed reference genome FASTA [.fa/.fasta]");
		System.out.println("    -b PATH     path for indexed bam file [.bam]");
		System.out.println("    -e PATH     path for bed file [.bed]");
		System.out.println("    -m PATH     path for muTect output file");
		System.out.println("    -z PATH     path for vcf.gz file [.vcf.gz]"); 
		System.out.println("    -v PATH     path for the answer set [VCF-like]");
		System.out.println("");
		System.out.println("Analysis parameters:");
		System.out.println("    -q INT      minimum baseQ threshold [30]");
		System.out.println("    -Q INT      minimum mapQ threshold [30]");
		System.out.println("    -d INT      minimum high quality depth threshold [100]");
		System.out.println("    -c INT      minimum number of mismatches [2]");
		System.out.println("    -f DOUBLE   minimum allele frequency threshold [0.01]");
		System.out.println("    -F DOUBLE   maximum allele frequency threshold [0.5]");
		System.out.println("    -o STRING   output filename");
		System.out.println("    -w STRING   working directory");
		System.out.println("    -P INT      pileup (bed.pos+INT)");
		System.out.println("    -p STRING   extract reads with the target base from the given position (chr:pos:targetBase)");
		System.out.println("    -D calculating depth");
		System.out.println("    -B calculating BAF");
		System.out.println("    -G calculating FoxoG");
		System.out.println("");
	}
	
	/***
	 * Initializing parameters
	 * 
	 * @param args command line arguments
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void initializeParameters(String[] args) throws FileNotFoundException, IOException {
		// Letters followed by a colon take an argument; h, ?, D, B and G are plain flags.
		OptionParser parser = new OptionParser("hw:b:r:o:q:Q:c:f:d:F:e:z:m:v:p:P:DBG?");
    	OptionSet options = parser.parse(args);
    	
    	if(options.has("?")||options.has("h")){
    		usage();
    		System.exit(0);
    	}
    	
    	String curDir = Paths.get(".").toAbsolutePath().normalize().toString();
    	String bamFileName = "";
    	if(options.has("b")&&options.hasArgument("b")){
    		bamFileName = String.valueOf(options.valueOf("b"));
    	}
    	
    	if(bamFileName.equals("")){
    		usage();
    		System.out.println("Error: Sample BAM file does not exist.");
    		System.exit(-1);
    	}else{
    		File bamFile = new File(bamFileName);
    		if(!bamFile.exists()){
    			// Second attempt prefixes the current directory before giving up.
    			bamFileName = curDir+"/"+bamFileName;
    			bamFile = new File(bamFileName);
    			if(!bamFile.exists()){
    				usage();
    				System.out.println("Error: Sample file "+bamFileName+" does not exist.");
    				System.exit(-1);
    			}
    		}
    		
    		// Index lookup order is sample.bam.bai first, then sample.bai.
    		String bamIndexChk = bamFileName+".bai";
    		File bamIndexFile = new File(bamIndexChk);
    		if(!bamIndexFile.exists()){
    			bamIndexChk = bamFileName.replaceAll("\\.bam$", ".bai");
    			bamIndexFile = new File(bamIndexChk);
    			if(!bamIndexFile.exists()){
    				usage();
    				System.out.println("Error: Need a bam file indexing "+bamFileName+".");
    				System.exit(-1);
    			}
    		}
    		
    		InputParameter.bamIndexFile = bamIndexChk;
    		InputParameter.bamFile = bamFileName;
    	}
		
		// The reference is required and only its existence is checked, with no retry against the
		// current directory.
		String ref = "";
    	if(options.has("r")&&options.hasArgument("r"))
    		ref = String.valueOf(options.valueOf("r"));
    	
    	if(ref.equals("")){
    		usage();
    		System.out.println("Error: Reference genome file does not exist.");
    		System.exit(-1);
    	}else{
    		File refFile = new File(ref);
    	    if(!refFile.exists()){
    	    	usage();
        		System.out.println("Error: Reference genome FASTA file "+ref+" does not exist.");
        		System.exit(-1);
    	    }
    	    
    	    InputParameter.humanRefFasta = ref;
    	}
    	
    	// Optional inputs are validated only when given, and a missing path exits. Omitted ones
    	// leave bed, vcfgz and mutectOut null.
    	String bed = "";
    	if(options.has("e")&&options.hasArgument("e"))
    		bed = String.valueOf(options.valueOf("e"));
    	
    	if(!bed.equals("")){
    		File bedFile = new File(bed);
    	    if(!bedFile.exists()){
    	    	usage();
        		System.out.println("Error: BED file "+bed+" does not exist.");
        		System.exit(-1);
    	    }
    	    
    	    InputParameter.bed = bed;
    	}
    	
    	String answerSet = "";
    	if(options.has("v")&&options.hasArgument("v"))
    		answerSet = String.valueOf(options.valueOf("v"));
    	
    	if(!answerSet.equals("")){
    		File answerFile = new File(answerSet);
    	    if(!answerFile.exists()){
    	    	usage();
        		System.out.println("Error: Answer file "+answerSet+" does not exist.");
        		System.exit(-1);
    	    }
    	    
    	    InputParameter.answerSet = answerSet;
    	}
    	
    	String muTect = "";
    	if(options.has("m")&&options.hasArgument("m"))
    		muTect = String.valueOf(options.valueOf("m"));
    	
    	if(!muTect.equals("")){
    		File muTectFile = new File(muTect);
    	    if(!muTectFile.exists()){
    	    	usage();
        		System.out.println("Error: muTect output file "+muTect+" does not exist.");
        		System.exit(-1);
    	    }
    	    
    	    InputParameter.mutectOut = muTect;
    	}
    	
    	String vcfgz = "";
    	if(options.has("z")&&options.hasArgument("z"))
    		vcfgz = String.valueOf(options.valueOf("z"));
    	
    	if(!vcfgz.equals("")){
    		File vcfgzFile = new File(vcfgz);
    	    if(!vcfgzFile.exists()){
    	    	usage();
        		System.out.println("Error: VCF file "+vcfgz+" does not exist.");
        		System.exit(-1);
    	    }
    	    
    	    InputParameter.vcfgz = vcfgz;
    	}
    	
    	String posInfo = "";
    	if(options.has("p")&&options.hasArgument("p"))
    		posInfo = String.valueOf(options.valueOf("p"));
    	
    	// A non-empty -p switches on read extraction mode.
    	if(!posInfo.equals("")){
    	    InputParameter.posInfoForReadExtraction = posInfo;
    	    InputParameter.extractRead = true;
    	}
    	
    	// -P both sets the offset and enables pileup. A non-integer argument throws
    	// NumberFormatException and aborts.
    	if(options.has("P")&&options.hasArgument("P")){
    		InputParameter.pileupOffset = Integer.parseInt(String.valueOf(options.valueOf("P")));
    		InputParameter.pileup = true;
    	}

    	if(options.has("w")&&options.hasArgument("w")){
    		String ivalue = String.valueOf(options.valueOf("w"));
    		
    		File workingDir = new File(ivalue);
    		// The slash is appended after the File is built, so the existence check uses the path
    		// exactly as given.
    		if(!ivalue.endsWith("/"))
    			ivalue += "/";
    		
    		if(!workingDir.exists()){
    			usage();
    			System.out.println("Error: Working directory "+ivalue+" does not exist.");
    			System.exit(0);
    		}
    		
    		InputParameter.workingDirectory = ivalue;
    	}else{
    		// default to the directory containing the BAM file
    		File bamFile = new File(bamFileName);
    		// The default is the BAM's parent directory with its trailing slash, e.g. /data/s1.bam
    		// gives /data/.
    		String absname = bamFile.getAbsolutePath();
    		String abspath = absname.substring(0,absname.lastIndexOf("/")+1);
    		InputParameter.workingDirectory = abspath;
    	}
    	
    	String output = "";
    	if(options.has("o")&&options.hasArgument("o"))
    		output = String.valueOf(options.valueOf("o"));
    		
    	// This must run after workingDirectory is set. The default for /data/s1.bam is
    	// /data/s1.bam.mutation.call.
    	if(output.equals("")){
    		InputParameter.output = InputParameter.workingDirectory+new File(bamFileName).getName()+".mutation.call";
    	}
    	else{
    		// A relative output name resolves against the current directory, not the working
    		// directory.
    		if(!output.startsWith("/")){
    			output = Paths.get(".").toAbsolutePath().normalize().toString()+"/"+output;
    		}
    		InputParameter.output = output;
    		System.out.println("Output filename: "+output);
    	}
    	
    	// Numeric options have no range checks, so -f larger than -F is accepted. A bad number
    	// throws NumberFormatException.
    	int baseQThres = 30;
    	if(options.has("q")&&options.hasArgument("q"))
    		baseQThres = Integer.parseInt(String.valueOf(options.valueOf("q")));
		
		InputParameter.minBQThres = baseQThres;
		
		int mapQThres = 30;
    	if(options.has("Q")&&options.hasArgument("Q"))
    		mapQThres = Integer.parseInt(String.valueOf(options.valueOf("Q")));
		
		InputParameter.minMQThres = mapQThres;
		
		int bCntThres = 2;
    	if(options.has("c")&&options.hasArgument("c"))
    		bCntThres = Integer.parseInt(String.valueOf(options.valueOf("c")));
		
		InputParameter.minBCntThres = bCntThres;
		
		int minHQDepth = 100;
    	if(options.has("d")&&options.hasArgument("d"))
    		minHQDepth = Integer.parseInt(String.valueOf(options.valueOf("d")));
		
		InputParameter.minHQDepth = minHQDepth; 
		
		double minBAFThres = 0.01;
    	if(options.has("f")&&options.hasArgument("f"))
    		minBAFThres = Double.parseDouble(String.valueOf(options.valueOf("f")));
		
		InputParameter.minBAFThres = minBAFThres;
		
		double maxBAFThres = 0.5;
    	if(options.has("F")&&options.hasArgument("F"))
    		maxBAFThres = Double.parseDouble(String.valueOf(options.valueOf("F")));
		
		InputParameter.maxBAFThres = maxBAFThres;
    		
    	if(options.has("D")){
    		InputParameter.calcDepth = true;
    	}
    	
    	if(options.has("B")){
    		InputParameter.calcBAF = true;
    	}
    	
    	if(options.has("G")){
    		InputParameter.calcFoxoG = true;
    	}
	}
	
	/**
	 * Modes are exclusive with precedence BAF, depth, read extraction, FoxoG, pileup, then
	 * mutation call. When several flags are given, only the first applies.
	 */
	public static void run() throws IOException{
		VariantAssessor va = new VariantAssessor();
		
		if(InputParameter.calcBAF)
			va.calculateBAF();
		else if(InputParameter.calcDepth)
			va.calculateDepth();
		else if(InputParameter.extractRead){
			va.extractRead();
		}else if(InputParameter.calcFoxoG){
			// workingDirectory is never empty after initializeParameters, so in practice only the
			// answer-set test can trigger this exit.
			if(InputParameter.answerSet.equals("")||InputParameter.workingDirectory.equals("")){
				System.out.println("Error: Answer file and output directory should be given.");
				System.exit(0);
			}
			va.calculateFoxoGFromMuTectCall(InputParameter.workingDirectory, InputParameter.answerSet);
		}else if(InputParameter.pileup){
			// bed is null, not empty, when -e is omitted.
			if(InputParameter.bed == null || InputParameter.bed.equals("")){
				System.out.println("Error: target BED file should be given.");
				System.exit(0);
			}
			va.getPileup();
		}else{
			va.getMutationCall();
		}
	}
}
