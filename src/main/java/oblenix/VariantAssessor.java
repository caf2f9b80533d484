package oblenix;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.samtools.reference.ReferenceSequenceFileFactory;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.SamLocusIterator;
import htsjdk.samtools.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class VariantAssessor {

	public void getMutationCall() throws FileNotFoundException, IOException {
		// Prints up to four decimals with no trailing zeros, for example 1/3 as 0.3333 and 0.5 as
		// 0.5.
		DecimalFormat df = new DecimalFormat("#.####");
		String base = "ATGC";

		File refFastaFile = new File(InputParameter.humanRefFasta);
		IndexedFastaSequenceFile ref = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory
				.getReferenceSequenceFile(refFastaFile);

		File bamFile = new File(InputParameter.bamFile);
		File bamIndexFile = new File(InputParameter.bamIndexFile);
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
		SamInputResource resource = SamInputResource.of(bamFile).index(bamIndexFile);
		SamReader reader = factory.open(resource);

		SAMSequenceDictionary sampleRefdic = reader.getFileHeader().getSequenceDictionary();
		FileWriter fw = new FileWriter(InputParameter.output);
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write("Chrom\tPos\tRef\tAlt\tDepth\tHiQualDepth\thQRefCnt\thQBCnt\thQBAF\n");
		/*------------------------ Get the depths and BAF information of candidate variants ------------------------*/
		for (SAMSequenceRecord contig : sampleRefdic.getSequences()) {
			String contigName = contig.getSequenceName();
			int contigLength = contig.getSequenceLength();
			ReferenceSequence thisContig = ref.getSequence(contigName);
			byte[] thisContigSequence = thisContig.getBases();
			IntervalList bamIl = new IntervalList(reader.getFileHeader());
			// The interval ends at contigLength - 1, so the contig's last base is never visited.
			Interval interval = new Interval(contigName, 1, contigLength - 1);
			bamIl.add(interval);
			// true makes the iterator fetch reads through the BAM index for each interval.
			SamLocusIterator bamSli = new SamLocusIterator(reader, bamIl, true);
			Iterator<SamLocusIterator.LocusInfo> bamIter = bamSli.iterator();
			while (bamIter.hasNext()) {
				SamLocusIterator.LocusInfo bamLocusInfo = bamIter.next();
				int pos = bamLocusInfo.getPosition();

				// Locus positions are 1-based and the sequence array is 0-based.
				byte pureChar = thisContigSequence[pos - 1];
				char refChar = StringUtil.byteToChar(pureChar);
				refChar = Character.toUpperCase(refChar);

				List bamRecordList = bamLocusInfo.getRecordAndPositions();
				Iterator bamRecordListIterator = bamRecordList.iterator();

				int[] highCntArray = new int[4];
				for (int i = 0; i < 4; i++)
					highCntArray[i] = 0;

				// Fills highCntArray in place and returns the number of counted bases.
				int hQdepth = countHighQualBases(bamRecordListIterator, highCntArray, InputParameter.minBQThres,
						InputParameter.minMQThres);// compute high-quality base counts
				int altBaseIdx = getAltBaseIdx(highCntArray, refChar);

				if (hQdepth >= InputParameter.minHQDepth) // candidate
				{
					if (altBaseIdx != -1) {
						int bcnt = highCntArray[altBaseIdx];
						double baf = (double) bcnt / (double) hQdepth;

						// Both BAF bounds are inclusive, and the alt count must also reach its own
						// minimum.
						if (baf >= InputParameter.minBAFThres && baf <= InputParameter.maxBAFThres
								&& bcnt >= InputParameter.minBCntThres) {
							// Depth is the raw pileup size, including low-quality and non-ACGT
							// bases. hQRefCnt is 0 when the ref is not A/T/G/C, for example N.
							bw.write(contigName + "\t" + pos + "\t" + refChar + "\t" + base.charAt(altBaseIdx) + "\t"
									+ bamRecordList.size() + "\t" + hQdepth + "\t"
									+ (baseCharToInt(refChar) == -1 ? 0 : highCntArray[baseCharToInt(refChar)])
									+ "\t" + bcnt + "\t" + df.format(baf) + "\n");
						}
					}
				}

			} // bamIter.hasNext()
			bamSli.close();
		} // contig
		reader.close();
		bw.flush();
		bw.close();
		fw.close();
	}

	public int countHighQualBases(Iterator<SamLocusIterator.RecordAndOffset> it, int[] highQualCntArray, int bQThres,
			int mQThres) {
		int hQDepth = 0;
		while (it.hasNext()) {
			final SamLocusIterator.RecordAndOffset record = it.next();
			char base = Character.toUpperCase(StringUtil.byteToChar(record.getReadBase()));
			int bQ = record.getBaseQuality();
			SAMRecord sr = record.getRecord();
			int mQ = sr.getMappingQuality();

			// A base counts only if it passes both thresholds and is A/T/G/C, so the returned
			// depth always equals the sum of the four counters.
			if (bQ >= bQThres && mQ >= mQThres && baseCharToInt(base) != -1) {
				highQualCntArray[baseCharToInt(base)]++;
				hQDepth++;
			}
		}
		return hQDepth;
	}

	/**
	 * The A,T,G,C order must match the "ATGC" string used for output letters and the pileup column
	 * order.
	 */
	public int baseCharToInt(char c) {
		if (c == 'A')
			return 0;
		if (c == 'T')
			return 1;
		if (c == 'G')
			return 2;
		if (c == 'C')
			return 3;
		return -1;
	}

	public int getAltBaseIdx(int[] cntArray, char ref) {
		int maxAltIdx = -1;
		int curCnt = 0;

		for (int i = 0; i < 4; i++) {
			// Ties keep the lower index (A, then T, G, C) because the comparison is strict. Zero
			// counts are never chosen, so -1 means no non-ref base was seen. If ref is not
			// A/T/G/C, all four bases compete.
			if (curCnt < cntArray[i] && i != baseCharToInt(ref)) {
				curCnt = cntArray[i];
				maxAltIdx = i;
			}
		}
		return maxAltIdx;
	}

	public void calculateDepth() throws IOException {
		DecimalFormat df = new DecimalFormat("#.####");

		File refFastaFile = new File(InputParameter.humanRefFasta);
		IndexedFastaSequenceFile ref = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory
				.getReferenceSequenceFile(refFastaFile);

		File bamFile = new File(InputParameter.bamFile);
		File bamIndexFile = new File(InputParameter.bamIndexFile);
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
		SamInputResource resource = SamInputResource.of(bamFile).index(bamIndexFile);
		SamReader reader = factory.open(resource);

		IntervalList bamIl = new IntervalList(reader.getFileHeader());

		FileReader fr = new FileReader(InputParameter.bed);
		BufferedReader br = new BufferedReader(fr);
		String temp = br.readLine();
		while (temp != null) {
			// There is no header skipping here, so every line must have integer start and end in
			// columns 1 and 2.
			String[] s = temp.split("\t");
			String chr = s[0];
			// Coordinates are used unchanged as 1-based inclusive interval bounds.
			int start = Integer.parseInt(s[1]);
			int end = Integer.parseInt(s[2]);

			Interval iv = new Interval(chr, start, end);
			bamIl.add(iv);

			temp = br.readLine();
		}

		br.close();
		fr.close();

		SamLocusIterator bamSli = new SamLocusIterator(reader, bamIl, true);
		Iterator bamIter = bamSli.iterator();
		int posCnt = 0;
		long totalDepth = 0;
		while (bamIter.hasNext()) {
			SamLocusIterator.LocusInfo bamLocusInfo = (SamLocusIterator.LocusInfo) bamIter.next();
			List bamRecordList = bamLocusInfo.getRecordAndPositions();

			posCnt++;
			totalDepth += bamRecordList.size();
		}
		// The mean is taken over every locus the iterator emits, counting all reads regardless of
		// quality.
		double meanDepth = (double) totalDepth / (double) posCnt;
		// Keeps only the part after the last '/'.
		String bamName = InputParameter.bamFile.substring(InputParameter.bamFile.lastIndexOf("/") + 1);
		System.out.println(bamName + "\t" + df.format(meanDepth));
	}

	public void calculateBAF() throws IOException {
		DecimalFormat df = new DecimalFormat("#.####");

		File bamFile = new File(InputParameter.bamFile);
		File bamIndexFile = new File(InputParameter.bamIndexFile);
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
		SamInputResource resource = SamInputResource.of(bamFile).index(bamIndexFile);
		SamReader reader = factory.open(resource);

		IntervalList bamIl = new IntervalList(reader.getFileHeader());

		// get all positions and alt bases
		HashMap callMap = new HashMap(100000);

		// Strips a trailing .vcf.gz. Any other name is kept whole before the suffix is appended.
		String output = InputParameter.vcfgz.replaceAll("\\.vcf\\.gz$", "");
		FileWriter fw = new FileWriter(output + ".baf.added.vcf");
		BufferedWriter bw = new BufferedWriter(fw);

		boolean hasChrInBamRef = UtilFunctions.hasChrInBamReference(InputParameter.bamFile,
				InputParameter.bamIndexFile);
		GZIPInputStream gzip = new GZIPInputStream(new FileInputStream(InputParameter.vcfgz));
		BufferedReader br = new BufferedReader(new InputStreamReader(gzip));

		String temp = br.readLine();
		while (temp != null && temp.startsWith("#")) {
			bw.write(temp + "\n");
			temp = br.readLine();
		}

		while (temp != null) {
			String[] s = temp.split("\t");

			// Contig names are converted to the BAM's naming style so that the interval and the
			// map key both match getSequenceName later.
			String chr = UtilFunctions.fitChrTypeWithBamReference(s[0], hasChrInBamRef);
			int pos = Integer.parseInt(s[1]);

			// Records sharing a position are grouped under one key, and each one gets its own
			// output line.
			String key = chr + "_" + pos;
			ArrayList al = (ArrayList) callMap.get(key);
			if (al == null)
				al = new ArrayList();
			al.add(temp);
			callMap.put(key, al);

			Interval iv = new Interval(chr, pos, pos);
			bamIl.add(iv);

			temp = br.readLine();
		}

		br.close();
		gzip.close();

		// Output follows the order in which the iterator visits loci, not the input file order.
		SamLocusIterator bamSli = new SamLocusIterator(reader, bamIl, true);
		Iterator bamIter = bamSli.iterator();
		int posCnt = 0;
		while (bamIter.hasNext()) {
			posCnt++;
			double baf = 0.0;

			SamLocusIterator.LocusInfo bamLocusInfo = (SamLocusIterator.LocusInfo) bamIter.next();
			int pos = bamLocusInfo.getPosition();
			String chr = bamLocusInfo.getSequenceName();
			String key = chr + "_" + pos;

			ArrayList al = (ArrayList) callMap.get(key);
			for (int i = 0; i < al.size(); i++) {
				String value = (String) al.get(i);
				String[] s = value.split("\t");

				// Only the first ALT character is compared, so multi-base or comma-separated alts
				// are matched on their first base.
				char altBase = s[4].charAt(0);
				int bCnt = 0;
				int totalDepth = 0;
				List bamRecordList = bamLocusInfo.getRecordAndPositions();
				Iterator bamRecordListIterator = bamRecordList.iterator();

				// The denominator counts every read at the locus with no quality filter, unlike
				// getMutationCall.
				totalDepth += bamRecordList.size();
				while (bamRecordListIterator.hasNext()) {
					final SamLocusIterator.RecordAndOffset record = (SamLocusIterator.RecordAndOffset) bamRecordListIterator
							.next();
					char base = Character.toUpperCase(StringUtil.byteToChar(record.getReadBase()));
					if (base == altBase)
						bCnt++;
				}
				baf = (double) bCnt / (double) totalDepth;
				bw.write(value + "\t" + df.format(baf) + "\n");

				// This sits inside the per-record loop, so a locus with several records prints the
				// message once per record.
				if (posCnt % 1000 == 0)
					System.out.println(posCnt + " th pos is analyzed ...");
			}
		}
		bw.flush();
		bw.close();
		fw.close();
	}

	public void calculateFoxoGFromMuTectCall(String outputDir, String answerSet) throws IOException {
		DecimalFormat df = new DecimalFormat("#.####");

		File bamFile = new File(InputParameter.bamFile);
		File bamIndexFile = new File(InputParameter.bamIndexFile);
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
		SamInputResource resource = SamInputResource.of(bamFile).index(bamIndexFile);
		SamReader reader = factory.open(resource);

		IntervalList bamIl = new IntervalList(reader.getFileHeader());

		// get all positions and alt bases
		HashMap callMap = new HashMap(100000);
		HashMap answerMap = new HashMap(1000);

		String prefix = InputParameter.mutectOut.substring(InputParameter.mutectOut.lastIndexOf("/") + 1);
		FileWriter fw = new FileWriter(outputDir + prefix + ".FoxoG");
		BufferedWriter bw = new BufferedWriter(fw);

		boolean hasChrInBamRef = UtilFunctions.hasChrInBamReference(InputParameter.bamFile,
				InputParameter.bamIndexFile);
		FileReader fr = new FileReader( InputParameter.mutectOut );
		BufferedReader br = new BufferedReader( fr );
		String temp = br.readLine();
		// The first non-# line is taken as the column header and is extended with the new column
		// names. The loop assumes the file has at least one non-# line.
		while (temp.startsWith("#")) {
			bw.write(temp + "\n");
			temp = br.readLine();
		}
		String header = temp + "\tAlt_F1R2\tAlt_F2R1\tFoxoG\tscore\tPassed_C_A\tPassed_overall\tisTrueSomatic";
		bw.write(header + "\n");

		temp = br.readLine();
		while (temp != null) {
			String[] s = temp.split("\t");

			String chr = UtilFunctions.fitChrTypeWithBamReference(s[0], hasChrInBamRef);
			int pos = Integer.parseInt(s[1]);

			String key = chr + "_" + pos;
			ArrayList al = (ArrayList) callMap.get(key);
			if (al == null)
				al = new ArrayList();
			al.add(temp);
			callMap.put(key, al);

			Interval iv = new Interval(chr, pos, pos);
			bamIl.add(iv);

			temp = br.readLine();
		}
		br.close();
		fr.close();
		
		fr = new FileReader(answerSet);
		br = new BufferedReader( fr );
		temp = br.readLine();
		while (temp != null) {
			String[] s = temp.split("\t");
			// Key is chr_pos_ref_alt from columns 0, 1, 3 and 4. Only membership matters, so
			// values are null.
			String key = UtilFunctions.fitChrTypeWithBamReference(s[0], hasChrInBamRef) + "_" + s[1] + "_" + s[3] + "_" + s[4];
			answerMap.put(key, null);
			temp = br.readLine();
		}
		br.close();
		fr.close();
		

		SamLocusIterator bamSli = new SamLocusIterator(reader, bamIl, true);
		Iterator bamIter = bamSli.iterator();
		int posCnt = 0;
		while (bamIter.hasNext()) {
			posCnt++;

			SamLocusIterator.LocusInfo bamLocusInfo = (SamLocusIterator.LocusInfo) bamIter.next();
			int pos = bamLocusInfo.getPosition();
			String chr = bamLocusInfo.getSequenceName();
			String key = chr + "_" + pos;

			ArrayList al = (ArrayList) callMap.get(key);
			for (int i = 0; i < al.size(); i++) {
				String value = (String) al.get(i);
				String[] s = value.split("\t");
				boolean isTrue = false;
				int alt_F1R2 = 0;
				int alt_F2R1 = 0;
				double foxog = 0.0;

				String passed_C_A = "FAILED1";
				String passed_all = "FAILED2";

				char refBase = s[3].charAt(0);
				char altBase = s[4].charAt(0);
				// Column 18 must hold t_lod as a number.
				double t_lod = Double.parseDouble(s[18]);
				// Only the first character of REF and ALT is used here, while the answer key holds
				// the full column text, so multi-base alleles never match.
				String fullKey = chr + "_" + pos + "_" + refBase + "_" + altBase;
				if(answerMap.containsKey(fullKey))
					isTrue = true;

				List bamRecordList = bamLocusInfo.getRecordAndPositions();
				Iterator bamRecordListIterator = bamRecordList.iterator();

				while (bamRecordListIterator.hasNext()) {
					final SamLocusIterator.RecordAndOffset record = (SamLocusIterator.RecordAndOffset) bamRecordListIterator
							.next();
					char base = Character.toUpperCase(StringUtil.byteToChar(record.getReadBase()));
					if (base == altBase) {
						SAMRecord sr = record.getRecord();

						// Paired reads are sorted by orientation: read 1 on the reverse strand or
						// read 2 with a reverse mate counts as F2R1, and the mirror cases count as
						// F1R2. Branch order matters, since read 1 with both itself and its mate
						// reverse lands in F2R1. Reads with neither pair flag are not counted.
						if (sr.getFirstOfPairFlag() && sr.getReadNegativeStrandFlag()) {
							alt_F2R1++;
						} else if (sr.getSecondOfPairFlag() && sr.getMateNegativeStrandFlag()) {
							alt_F2R1++;
						} else if (sr.getFirstOfPairFlag() && sr.getMateNegativeStrandFlag()) {
							alt_F1R2++;
						} else if (sr.getSecondOfPairFlag() && sr.getReadNegativeStrandFlag()) {
							alt_F1R2++;
						}
					}
				}
				// Ref C or A uses the F2R1 fraction and the other refs use F1R2. For example,
				// alt_F1R2=3 and alt_F2R1=1 with ref C give foxog 1/4 = 0.25.
				if (refBase == 'C' || refBase == 'A') {
					foxog = (double) (alt_F2R1) / (double)(alt_F1R2 + alt_F2R1);
				} else {
					foxog = (double) alt_F1R2 / (double)(alt_F1R2 + alt_F2R1);
				}
				// Passes when t_lod exceeds 100/3 * foxog - 10. For example, foxog 0.25 gives
				// 8.3333 - 10 = -1.6667, so score = t_lod + 1.6667; foxog 1 needs t_lod above
				// 23.33, and foxog 0 needs t_lod above -10.
				double score = t_lod - (100.0 / 3.0 * foxog - 10.0);
				if (score > 0) {
					passed_C_A = "PSED1";
					passed_all = "PSED2";
				} else {
					// A failing score still marks Passed_C_A as passed unless the ref is C or G.
					if (refBase != 'C' && refBase != 'G')
						passed_C_A = "PSED1";
				}
				bw.write(value + "\t" + alt_F1R2 + "\t" + alt_F2R1 + "\t" + df.format(foxog) + "\t" + df.format(score)
						+ "\t" + passed_C_A + "\t" + passed_all + "\t" + isTrue + "\n");

				if (posCnt % 1000 == 0)
					System.out.println(posCnt + " th pos is analyzed ...");
			}
		}
		bw.flush();
		bw.close();
		fw.close();
	}
	 

	public void getPileup() throws FileNotFoundException, IOException { // samtools
																		// mpileup
		String base = "ATGC";

		File refFastaFile = new File(InputParameter.humanRefFasta);
		IndexedFastaSequenceFile ref = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory
				.getReferenceSequenceFile(refFastaFile);

		File bamFile = new File(InputParameter.bamFile);
		File bamIndexFile = new File(InputParameter.bamIndexFile);
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
		SamInputResource resource = SamInputResource.of(bamFile).index(bamIndexFile);
		SamReader reader = factory.open(resource);

		FileWriter fw = new FileWriter(InputParameter.output);
		BufferedWriter bw = new BufferedWriter(fw);

		bw.write("Chrom\tPos\tRef\tDepth\tHighQualDepth\tCnt_A\tCnt_T\tCnt_G\tCnt_C\thQCnt_A\thQCnt_T\thQCnt_G\thQCnt_C\n");

		IntervalList bamIl = new IntervalList(reader.getFileHeader());

		boolean hasChrInBamRef = UtilFunctions.hasChrInBamReference(InputParameter.bamFile,
				InputParameter.bamIndexFile);
		FileReader fr = new FileReader(InputParameter.bed);
		BufferedReader br = new BufferedReader(fr);
		String temp = br.readLine();
		// Leading # lines are skipped before intervals are read.
		while (temp != null && temp.startsWith("#")) {
			temp = br.readLine();
		}

		while (temp != null) {
			String[] s = temp.split("\t");

			String chr = UtilFunctions.fitChrTypeWithBamReference(s[0], hasChrInBamRef);
			// The offset shifts both ends, for example offset 1 turns 100..200 into 101..201.
			int start = Integer.parseInt(s[1]) + InputParameter.pileupOffset;
			int end = Integer.parseInt(s[2]) + InputParameter.pileupOffset;

			Interval iv = new Interval(chr, start, end);
			bamIl.add(iv);

			temp = br.readLine();
		}

		br.close();
		fr.close();

		SamLocusIterator bamSli = new SamLocusIterator(reader, bamIl, true);
		Iterator bamIter = bamSli.iterator();
		int posCnt = 0;
		while (bamIter.hasNext()) {
			posCnt++;
			int[] bCnt = new int[4];
			int[] hQbCnt = new int[4];
			int depth = 0;
			int hQDepth = 0;

			SamLocusIterator.LocusInfo bamLocusInfo = (SamLocusIterator.LocusInfo) bamIter.next();
			int pos = bamLocusInfo.getPosition();
			String chr = bamLocusInfo.getSequenceName();
			// Fetches one reference base per locus, at 1-based inclusive coordinates.
			ReferenceSequence refSubseq = ref.getSubsequenceAt(chr, pos, pos);
			byte[] refBases = refSubseq.getBases();
			char refBase = Character.toUpperCase(StringUtil.byteToChar(refBases[0]));

			List bamRecordList = bamLocusInfo.getRecordAndPositions();
			Iterator bamRecordListIterator = bamRecordList.iterator();

			depth = bamRecordList.size();
			while (bamRecordListIterator.hasNext()) {
				final SamLocusIterator.RecordAndOffset record = (SamLocusIterator.RecordAndOffset) bamRecordListIterator
						.next();
				char curBase = Character.toUpperCase(StringUtil.byteToChar(record.getReadBase()));
				int idx = -1;
				// Index follows "ATGC", matching the Cnt_A..Cnt_C header order. Other bases add to
				// depth only.
				for (int i = 0; i < 4; i++) {
					if (curBase == base.charAt(i)) {
						idx = i;
						break;
					}
				}
				if (idx != -1) {
					bCnt[idx]++;
					int bQ = record.getBaseQuality();
					// High quality here means base quality only. Mapping quality is not checked,
					// unlike countHighQualBases.
					if (bQ >= InputParameter.minBQThres) {
						hQbCnt[idx]++;
						hQDepth++;
					}
				}
			}

			bw.write(chr + "\t" + pos + "\t" + refBase + "\t" + depth + "\t" + hQDepth);

			String cntStr = "";
			String hQCntStr = "";
			for (int i = 0; i < 4; i++) {
				cntStr += "\t" + bCnt[i];
				hQCntStr += "\t" + hQbCnt[i];
			}
			bw.write(cntStr + hQCntStr + "\n");

			if (posCnt % 1000 == 0)
				System.out.println(posCnt + " th pos is analyzed ...");
		}
		bamSli.close();
		reader.close();
		bw.flush();
		bw.close();
		fw.close();
	}

	public void extractRead() throws FileNotFoundException, IOException {
		// The format is chr:pos:base. Read bases are upper-cased before comparison, so the target
		// base must be upper case to match.
		String[] s = InputParameter.posInfoForReadExtraction.split(":");
		String chr = s[0];
		int pos = Integer.parseInt(s[1]);
		char targetBase = s[2].charAt(0);

		// get reference
		File refFastaFile = new File(InputParameter.humanRefFasta);
		IndexedFastaSequenceFile ref = (IndexedFastaSequenceFile) ReferenceSequenceFileFactory
				.getReferenceSequenceFile(refFastaFile);

		// get bam input
		File bamFile = new File(InputParameter.bamFile);
		File bamIndexFile = new File(InputParameter.bamIndexFile);
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
		SamInputResource resource = SamInputResource.of(bamFile).index(bamIndexFile);
		SamReader reader = factory.open(resource);

		// get bam output
		s = InputParameter.bamFile.split("/");
		// String.replace changes every ".bam" in the file name. The raw chr is used here, not the
		// normalised one.
		String outBam = s[s.length - 1].replace(".bam", "_" + chr + "_" + pos + "_" + targetBase + ".bam");
		File filteredBamFile = new File(InputParameter.workingDirectory + outBam);
		// true declares the records presorted. They come from a single locus in iterator order.
		SAMFileWriter outputBam = new SAMFileWriterFactory().makeSAMOrBAMWriter(reader.getFileHeader(), true,
				filteredBamFile);

		// build bam interval list
		IntervalList bamIl = new IntervalList(reader.getFileHeader());
		boolean hasChrInBamRef = UtilFunctions.hasChrInBamReference(InputParameter.bamFile,
				InputParameter.bamIndexFile);

		// Only the interval uses the BAM-style contig name.
		String targetChr = UtilFunctions.fitChrTypeWithBamReference(chr, hasChrInBamRef);
		int start = pos;
		int end = pos;

		Interval iv = new Interval(targetChr, start, end);
		bamIl.add(iv);

		// iterate the target position
		SamLocusIterator bamSli = new SamLocusIterator(reader, bamIl, true);
		Iterator bamIter = bamSli.iterator();

		while (bamIter.hasNext()) {
			SamLocusIterator.LocusInfo bamLocusInfo = (SamLocusIterator.LocusInfo) bamIter.next();

			List bamRecordList = bamLocusInfo.getRecordAndPositions();
			Iterator bamRecordListIterator = bamRecordList.iterator();

			while (bamRecordListIterator.hasNext()) {
				SamLocusIterator.RecordAndOffset record = (SamLocusIterator.RecordAndOffset) bamRecordListIterator
						.next();
				char curBase = Character.toUpperCase(StringUtil.byteToChar(record.getReadBase()));

				if (curBase == targetBase) {
					SAMRecord sr = record.getRecord();
					outputBam.addAlignment(sr);
				}
			}
		}

		bamSli.close();
		outputBam.close();
		reader.close();
	}
}
