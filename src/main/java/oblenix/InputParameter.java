package oblenix;

/**
 * Global settings written once by ObleNix.initializeParameters before run; each default here is
 * set again to the same value there.
 */
public class InputParameter {
	// basic information
	public static String version = "1.0.0";
	/**
	 * Ends with a slash whenever set, because output paths are built by plain string
	 * concatenation.
	 */
	public static String workingDirectory = "";
	public static String bamFile;
	public static String bamIndexFile;
	public static String humanRefFasta;
	public static String bed; //BED file
	public static String vcfgz; //VCF.gz file
	public static String mutectOut; //muTect output file
	
	/**
	 * Stays empty rather than null when -v is omitted; run tests it with equals("").
	 */
	public static String answerSet = "";
	public static String output;
	public static String posInfoForReadExtraction = "";
	
	// analysis parameters
	public static int minBCntThres = 2; //minimum number of reads with mismatch
	public static int minHQDepth = 100; //minimum high quality depth
	public static int pileupOffset = 0;
	
	public static double minBAFThres = 0.01; //minimum allele frequency
	public static double maxBAFThres = 0.5; //maximum allele frequency
	public static int minBQThres = 30; //minimum base quality
	public static int minMQThres = 30; //minimum mapping quality
	
	// running mode parameters
	public static boolean calcDepth = false;
	public static boolean calcBAF = false;
	public static boolean calcFoxoG = false;
	public static boolean pileup = false;
	public static boolean extractRead = false;
}
