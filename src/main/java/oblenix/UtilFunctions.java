/*
 * Static helpers used across the program: chromosome name parsing and reconciling the "chr" prefix
 * with the BAM and FASTA references, base-to-index encoding and complements, folding a ref/alt
 * pair into one of six strand-collapsed substitution classes and back, interval tests, random
 * picks and Phred conversion. The A,T,G,C order from baseCharToInt is what getComplement indexes
 * into, and both mutation-type methods build on getComplement.
 */
package oblenix;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequenceFileFactory;
import htsjdk.samtools.util.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class UtilFunctions {
	public static boolean isInteger(String str) {  
	    try {  
	        Integer.parseInt(str);  
	        return true;  
	    } catch(NumberFormatException nfe) {  
	        return false;  
	    }  
	}

	public static boolean isChr(String s){
		// Every "chr" is removed, so "chr12" becomes "12" and passes, while "chrM" becomes "M" and
		// is rejected.
		String chkChr = s.replaceAll("chr", "");
		
		try { 
			Integer.parseInt(chkChr); 
			return true; 
		} catch(NumberFormatException e) { 
			if(chkChr.equals("X")||chkChr.equals("Y"))
				return true;
			else
				return false; 
		}
	}
	
	public static int getChromIndex(String chr){
		int chrom;
		
		chr = chr.replaceAll("chr", "");
		// X maps to 23 and Y to 24; any other non-numeric name throws NumberFormatException.
		if(chr.equals("X"))
			chrom = 23;
		else if(chr.equals("Y"))
			chrom = 24;
		else
			chrom = Integer.parseInt(chr);
		
		return chrom;
	}
	
	public static boolean isOverlapped(int contamStart, int contamEnd, int exonStart, int exonEnd){
		// Both ranges are closed, so 5–10 and 10–20 count as overlapping.
		if(contamStart<=exonEnd && contamEnd>=exonStart)
			return true;
		
		return false;
	}
	
	public static boolean hasChrInBamReference(String bam, String bamIndex) throws IOException{
		File bamFile = new File(bam);
	    File bamIndexFile = new File(bamIndex);
	    
	    SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
	    SamInputResource resource = SamInputResource.of(bamFile).index(bamIndexFile);
	    SamReader reader = factory.open(resource);
	    CloseableIterator<SAMRecord> sri = null;
	    
	    // querying a contig named "1" fails when the BAM uses "chr" prefixes
	    try {
			sri = reader.queryContained("1", 10000000, 10000001);
		} catch (IllegalArgumentException e) {
			// The iterator was never opened on this path, so only the reader needs closing.
			reader.close();
			return true;
		}

	    sri.close();
		reader.close();
		
		return false;
	}
	
	public static boolean hasChrInReferenceFasta(String refFasta) throws IOException{
		File refFastaFile = new File(refFasta);
		IndexedFastaSequenceFile ref = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory.getReferenceSequenceFile(refFastaFile);

		try{
			// A SAMException for contig "1" is read as meaning the FASTA names its contigs with
			// "chr".
			ref.getSubsequenceAt("1", 10000000, 10000001);
		} catch(SAMException e) {
			return true;
		}
		
		ref.close();
		
		return false;
	}
	
	public static String fitChrTypeWithBamReference(String chr, boolean hasChrInBamReference){
		// For example, "chr5" with false gives "5", and "5" with true gives "chr5".
		if(chr.contains("chr")){
			if(hasChrInBamReference)
				return chr;
			else
				return chr.replaceAll("chr", "");
		}else{
			if(hasChrInBamReference)
				return "chr"+chr;
			else
				return chr;
		}
	}

	public static int baseCharToInt(char c){
		if(c=='A') return 0;
		if(c=='T') return 1;
		if(c=='G') return 2;
		if(c=='C') return 3;
		
		// Lowercase letters, N and any other character give -1.
		return -1;
	}
	
	public static char intToBaseChar(int i){
		if(i==0) return 'A';
		if(i==1) return 'T';
		if(i==2) return 'G';
		if(i==3) return 'C';
		
		return 'N';
	}
	
	public static int countClippingOccurrences(String cigar){
		int cnt = 0;
		
		for(int i=0;i<cigar.length();i++){
			// This counts clip operations, not clipped bases, so "5S90M5S" gives 2.
			if(cigar.charAt(i)=='S' || cigar.charAt(i)=='H')
				cnt++;
		}
		
		return cnt;
	}
	
	public static int getPointDirection(int exonStart, int exonEnd, int point){
		// The result is 0 before the range, 1 inside it (inclusive) and 2 after it.
		if(point>exonEnd)
			return 2;
		if(point<exonStart)
			return 0;
		
		return 1;
	}
	
	public static int randInt(int min, int max) {

	    Random rand = new Random();

	    // nextInt is exclusive of the top value,
	    // so add 1 to make it inclusive
	    int randomNum = rand.nextInt((max - min) + 1) + min;

	    return randomNum;
	}
	
	public static char randAlt(char ref){
		char[] bases = {'A','T','G','C'};
		Random rand = new Random();
		char alt;
		
		// Draws repeat until the base differs from ref; if ref is not one of A, T, G or C, the
		// first draw is kept.
		do{
			alt = bases[rand.nextInt(bases.length)];
		}while(alt==ref);
		
		return alt;
	}
	
	public static char getComplement(char b){
		char[] compBases = {'T','A','C','G'};
		
		// The array follows the A,T,G,C order, so A→T, T→A, G→C and C→G; any other base gives
		// index -1 and throws ArrayIndexOutOfBoundsException.
		return compBases[UtilFunctions.baseCharToInt(b)];
	}
	
	public static int getMutTypeIndex(char ref, char alt){
		String[] mutType = {"A_C", "A_G", "A_T", "C_A", "C_G", "C_T"};
		
		String mut;
		// G or T refs are complemented on both sides, so G>T becomes "C_A", index 3.
		if(ref=='A'||ref=='C')
			mut = ref+"_"+alt;
		else
			mut = UtilFunctions.getComplement(ref)+"_"+UtilFunctions.getComplement(alt);
		
		for(int i=0;i<6;i++){
			if(mutType[i].equals(mut))
				return i;
		}
		
		// A pair with no class, such as ref equal to alt, gives -1.
		return -1;
	}
	
	public static char getAltBaseFromMutTypeIndex(char ref, int mutTypeIdx){
		String[] mutType = {"A_C", "A_G", "A_T", "C_A", "C_G", "C_T"};
		String mut = mutType[mutTypeIdx];
		char altBase = mut.charAt(2);
		
		// This undoes the folding: ref G with index 3 ("C_A") takes 'A' and complements it to 'T'.
		if(ref!='A'&&ref!='C')
			altBase = UtilFunctions.getComplement(altBase);
		
		return altBase;
	}
	
	public static int getDataTypeIndex(String type){
		if(type.equals("Illumina_HC"))
			return 0;
		else if(type.equals("Illumina_amp"))
			return 1;
		else if(type.equals("Ion_amp"))
			return 2;
		else
			System.out.println("Unknown data type: "+type);
		
		// Unknown types are printed and give -1.
		return -1;
	}
	
	public static double getProbabilityFromPhredScore(int phred){
		// Phred 30 gives 10^-3, which is 0.001.
		double p = Math.pow(10.0, -phred/10.0);
		
		return p;
	}
}
