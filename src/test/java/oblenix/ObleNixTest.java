package oblenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Contig "1" of 500 bases (the BAM may name it "chr1"), "ACGT" repeated, so 1:150 is C and 1:300 is T.
 * 1:300 is covered by 20 reads at 281-330: 14 T and 6 A, of which 4 are F1R2 and 2 are F2R1.
 * 1:150 is covered by 10 reads at 126-175: 7 C and 3 G; one G (F2R1) has base quality 40,
 * two G (F1R2) have base quality 10.
 * 1:420 is covered by one read, with an N of base quality 40.
 */
class ObleNixTest {
	@TempDir
	Path dir;
	String ref;
	String bam;

	@BeforeEach
	void setUp() throws IOException {
		// These fields are static, and main sets them, so each test resets them before calling
		// main in this JVM.
		InputParameter.workingDirectory = "";
		InputParameter.bed = null;
		InputParameter.vcfgz = null;
		InputParameter.mutectOut = null;
		InputParameter.answerSet = "";
		InputParameter.output = null;
		InputParameter.posInfoForReadExtraction = "";
		InputParameter.pileupOffset = 0;
		InputParameter.calcDepth = false;
		InputParameter.calcBAF = false;
		InputParameter.calcFoxoG = false;
		InputParameter.pileup = false;
		InputParameter.extractRead = false;

		ref = writeReference();
		bam = writeBam(dir, "1");
	}

	static char refBase(int pos) {
		// Position 150 gives (149 % 4) = 1, which is C, and position 300 gives 299 % 4 = 3, which
		// is T.
		return "ACGT".charAt((pos - 1) % 4);
	}

	String writeReference() throws IOException {
		StringBuilder fa = new StringBuilder(">1\n");
		for (int pos = 1; pos <= 500; pos++)
			fa.append(refBase(pos)).append(pos % 60 == 0 || pos == 500 ? "\n" : "");
		Path fasta = dir.resolve("ref.fa");
		Files.writeString(fasta, fa);
		// The index gives the sequence length of 500, a first base at byte offset 3 after ">1\n",
		// 60 bases per line and 61 bytes per line counting the newline.
		Files.writeString(dir.resolve("ref.fa.fai"), "1\t500\t3\t60\t61\n");
		return fasta.toString();
	}

	static String writeBam(Path folder, String contig) {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord(contig, 500));
		// Coordinate order is required for the writer to build an index.
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		List<SAMRecord> reads = new ArrayList<>();
		// orientation: first or second of pair, read strand, mate strand
		addReads(reads, header, 281, 300, 'T', 40, 7, "1+-");
		addReads(reads, header, 281, 300, 'T', 40, 7, "2+-");
		addReads(reads, header, 281, 300, 'A', 40, 3, "1+-");
		addReads(reads, header, 281, 300, 'A', 40, 1, "2-+");
		addReads(reads, header, 281, 300, 'A', 40, 1, "1-+");
		addReads(reads, header, 281, 300, 'A', 40, 1, "2+-");
		addReads(reads, header, 126, 150, 'C', 40, 7, "1+-");
		addReads(reads, header, 126, 150, 'G', 40, 1, "1-+");
		addReads(reads, header, 126, 150, 'G', 10, 2, "1+-");
		addReads(reads, header, 401, 420, 'N', 40, 1, "1+-");
		File file = folder.resolve("sample.bam").toFile();
		// With presorted false the writer sorts the reads itself, so addReads may run out of
		// coordinate order. The index is written beside the BAM as sample.bai.
		SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, file);
		for (SAMRecord read : reads)
			writer.addAlignment(read);
		writer.close();
		return file.getPath();
	}

	static void addReads(List<SAMRecord> reads, SAMFileHeader header, int start, int site, char base, int quality,
			int count, String orientation) {
		for (int n = 0; n < count; n++) {
			byte[] bases = new byte[50];
			byte[] quals = new byte[50];
			for (int i = 0; i < 50; i++) {
				// Only the site differs from the reference, and only the site takes the given
				// quality.
				bases[i] = (byte) (start + i == site ? base : refBase(start + i));
				quals[i] = (byte) (start + i == site ? quality : 40);
			}
			SAMRecord read = new SAMRecord(header);
			// reads.size() grows with each read, so names stay unique across calls.
			read.setReadName("r" + site + "_" + reads.size());
			read.setReferenceIndex(0);
			read.setAlignmentStart(start);
			read.setCigarString("50M");
			read.setMappingQuality(60);
			read.setReadBases(bases);
			read.setBaseQualities(quals);
			read.setReadPairedFlag(true);
			read.setProperPairFlag(true);
			read.setFirstOfPairFlag(orientation.charAt(0) == '1');
			read.setSecondOfPairFlag(orientation.charAt(0) == '2');
			read.setReadNegativeStrandFlag(orientation.charAt(1) == '-');
			read.setMateReferenceIndex(0);
			read.setMateAlignmentStart(start);
			read.setMateNegativeStrandFlag(orientation.charAt(2) == '-');
			reads.add(read);
		}
	}

	List<String> lines(String file) throws IOException {
		return Files.readAllLines(Path.of(file));
	}

	String write(String name, String... lines) throws IOException {
		Path file = dir.resolve(name);
		Files.writeString(file, String.join("\n", lines) + "\n");
		return file.toString();
	}

	/** muTect call_stats columns: t_lod_fstar is the 19th */
	static String callStats(String chr, String pos, String refAllele, String altAllele, String tLod) {
		// Five leading columns plus 13 placeholders put tLod in column 19, followed by KEEP in
		// column 20.
		return String.join("\t", chr, pos, "context", refAllele, altAllele) + "\t.".repeat(13) + "\t" + tLod
				+ "\tKEEP";
	}

	/** runs the tool in its own JVM in the test folder, for the runs that exit or take names relative to it */
	String runInFolder(int expectedExit, String... args) throws Exception {
		// Runs the same JVM and class path as the tests.
		List<String> command = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java")
				.toString(), "-cp", System.getProperty("java.class.path"), "oblenix.ObleNix"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Read the output before waitFor, so a full pipe cannot stall the child process.
		String out = new String(process.getInputStream().readAllBytes());
		// The child's output is the failure message, so a wrong exit code shows what it printed.
		assertEquals(expectedExit, process.waitFor(), out);
		return out;
	}

	@Test
	void mutationCallWritesCandidatesNextToBamByDefault() throws Exception {
		ObleNix.main(new String[] { "-r", ref, "-b", bam, "-d", "10" });

		List<String> calls = List.of("Chrom\tPos\tRef\tAlt\tDepth\tHiQualDepth\thQRefCnt\thQBCnt\thQBAF",
				"1\t300\tT\tA\t20\t20\t14\t6\t0.3");
		assertEquals(calls, lines(bam + ".mutation.call"));

		// the index sample.bai is found in a folder whose name holds "bam" too
		writeBam(Files.createDirectory(dir.resolve("rawbam")), "1");
		runInFolder(0, "-r", "ref.fa", "-b", "rawbam/sample.bam", "-d", "10");
		assertEquals(calls, lines(dir.resolve("rawbam/sample.bam.mutation.call").toString()));
	}

	@Test
	void mutationCallThresholds() throws IOException {
		// The two G of quality 10 leave the high quality depth at 8, giving 1 / 8 = 0.125.
		String site150 = "1\t150\tC\tG\t10\t8\t7\t1\t0.125";
		String site300 = "1\t300\tT\tA\t20\t20\t14\t6\t0.3";
		String out = dir.resolve("calls.txt").toString();

		// -c lets one mismatch through; -F drops 1:300 at 0.3
		ObleNix.main(new String[] { "-r", ref, "-b", bam, "-o", out, "-d", "8", "-c", "1", "-F", "0.25" });
		assertEquals(List.of(site150), lines(out).stream().skip(1).toList());

		// -q 10 counts the two low quality G at 1:150
		ObleNix.main(new String[] { "-r", ref, "-b", bam, "-o", out, "-d", "8", "-q", "10" });
		// With -q 10 all three G count, giving 3 / 10 = 0.3.
		assertEquals(List.of("1\t150\tC\tG\t10\t10\t7\t3\t0.3", site300), lines(out).stream().skip(1).toList());

		// -f drops 1:150 at 0.125
		ObleNix.main(new String[] { "-r", ref, "-b", bam, "-o", out, "-d", "8", "-c", "1", "-f", "0.2" });
		assertEquals(List.of(site300), lines(out).stream().skip(1).toList());

		// an N in the reference at 1:150: the major base C is the alternate, with no reference count
		List<String> fasta = new ArrayList<>(lines(ref));
		// Line index 3 holds positions 121 to 180, so character 29 is position 121 + 29 = 150.
		fasta.set(3, fasta.get(3).substring(0, 29) + "N" + fasta.get(3).substring(30));
		Files.write(Path.of(ref), fasta);
		ObleNix.main(new String[] { "-r", ref, "-b", bam, "-o", out, "-d", "8", "-F", "1" });
		// C is 7 of the 8 high quality bases, giving 0.875.
		assertEquals(List.of("1\t150\tN\tC\t10\t8\t0\t7\t0.875", site300), lines(out).stream().skip(1).toList());
	}

	@Test
	void depthPrintsMeanDepthOverBed() throws IOException {
		String bed = write("targets.bed", "1\t290\t309", "1\t100\t109");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed));
		try {
			ObleNix.main(new String[] { "-r", ref, "-b", bam, "-e", bed, "-D" });
		} finally {
			System.setOut(stdout);
		}
		// 20 positions at depth 20 and 10 uncovered positions
		assertEquals("sample.bam\t13.3333", printed.toString().trim());
	}

	@Test
	void bafIsAddedToEachRowOfVcf() throws IOException {
		Path vcf = Files.createDirectory(dir.resolve("merged_vcf_gz")).resolve("calls.vcf.gz");
		try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(vcf))) {
			gz.write(String.join("\n", "##fileformat=VCFv4.2", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
					"chr1\t150\t.\tC\tG\t.\tPASS\t.", "chr1\t300\t.\tT\tA\t.\tPASS\t.", "chr1\t300\t.\tT\tC\t.\tPASS\t.")
					.concat("\n").getBytes());
		}
		ObleNix.main(new String[] { "-r", ref, "-b", bam, "-z", vcf.toString(), "-B" });

		// This BAF counts every base regardless of quality: 3 G of 10 at 1:150. No read has C at
		// 1:300, so that row gets 0.
		assertEquals(List.of("##fileformat=VCFv4.2", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
				"chr1\t150\t.\tC\tG\t.\tPASS\t.\t0.3", "chr1\t300\t.\tT\tA\t.\tPASS\t.\t0.3",
				"chr1\t300\t.\tT\tC\t.\tPASS\t.\t0"), lines(vcf.resolveSibling("calls.baf.added.vcf").toString()));
	}

	@Test
	void extractReadWritesReadsWithTargetBase() throws IOException {
		ObleNix.main(new String[] { "-r", ref, "-b", bam, "-p", "1:300:A" });

		int count = 0;
		try (SamReader reader = SamReaderFactory.makeDefault().open(dir.resolve("sample_1_300_A.bam").toFile())) {
			for (SAMRecord read : reader) {
				// Offset 300 minus the start is 19 for reads at 281, which works because the CIGAR
				// is 50M with no clipping.
				assertEquals('A', (char) read.getReadBases()[300 - read.getAlignmentStart()]);
				count++;
			}
		}
		// Exactly the six A reads at 1:300.
		assertEquals(6, count);
	}

	@Test
	void foxoGIsAddedToMuTectCallsByPlainFileNames() throws Exception {
		write("mutect.call_stats.txt", "## muTect v1.1.4", callStats("contig", "position", "ref_allele", "alt_allele",
				"t_lod_fstar"), callStats("1", "150", "C", "G", "0.5"), callStats("1", "300", "T", "A", "20.5"),
				callStats("1", "300", "T", "C", "-5"));
		write("answer.txt", "1\t300\t.\tT\tA");

		runInFolder(0, "-r", "ref.fa", "-b", "sample.bam", "-m", "mutect.call_stats.txt", "-v", "answer.txt", "-G");

		List<String> out = lines(dir.resolve("mutect.call_stats.txt.FoxoG").toString());
		// The version line, the column header and three calls make five lines.
		assertEquals(5, out.size());
		assertTrue(out.get(1).endsWith("\tAlt_F1R2\tAlt_F2R1\tFoxoG\tscore\tPassed_C_A\tPassed_overall\tisTrueSomatic"));
		// reference C: FoxoG is the F2R1 share
		assertEquals(callStats("1", "150", "C", "G", "0.5") + "\t2\t1\t0.3333\t-0.6111\tFAILED1\tFAILED2\tfalse",
				out.get(2));
		// Reference T counts the F1R2 share here: 4 / (4 + 2) = 0.6667. Only this site matches
		// answer.txt.
		assertEquals(callStats("1", "300", "T", "A", "20.5") + "\t4\t2\t0.6667\t8.2778\tPSED1\tPSED2\ttrue",
				out.get(3));
		// With no C reads the share is 0 / 0, which gives NaN.
		assertEquals(callStats("1", "300", "T", "C", "-5") + "\t0\t0\tNaN\tNaN\tPSED1\tFAILED2\tfalse", out.get(4));
	}

	@Test
	void pileupCountsBasesOverShiftedBed() throws IOException {
		// The leading # line is skipped. The offset of 10 moves 290 and 291 to 300 and 301, and
		// 301 is A on every read.
		String bed = write("targets.bed", "#chrom\tstart\tend", "1\t290\t291");
		ObleNix.main(new String[] { "-r", ref, "-b", bam, "-e", bed, "-P", "10" });

		assertEquals(List.of(
				"Chrom\tPos\tRef\tDepth\tHighQualDepth\tCnt_A\tCnt_T\tCnt_G\tCnt_C\thQCnt_A\thQCnt_T\thQCnt_G\thQCnt_C",
				"1\t300\tT\t20\t20\t6\t14\t0\t0\t6\t14\t0\t0", "1\t301\tA\t20\t20\t20\t0\t0\t0\t20\t0\t0\t0"),
				lines(bam + ".mutation.call"));
	}

	@Test
	void usageAndInputErrors() throws Exception {
		assertTrue(runInFolder(0, "-h").startsWith("Usage: java -jar ObleNix.jar -r <reference_genome.fa>"));
		assertTrue(runInFolder(255, "-r", "ref.fa", "-b", "missing.bam")
				.contains("Error: Sample file " + dir.toRealPath() + "/missing.bam does not exist."));
		assertTrue(runInFolder(255, "-r", "missing.fa", "-b", "sample.bam")
				.contains("Error: Reference genome FASTA file missing.fa does not exist."));
		// Removing the index alone triggers this error.
		Files.delete(dir.resolve("sample.bai"));
		assertTrue(runInFolder(255, "-r", "ref.fa", "-b", "sample.bam").contains("Error: Need a bam file indexing"));
	}

	@Test
	void chrPrefixFollowsBam() throws IOException {
		Path chrFolder = Files.createDirectory(dir.resolve("chr"));
		String chrBam = writeBam(chrFolder, "chr1");
		assertFalse(UtilFunctions.hasChrInBamReference(bam, dir.resolve("sample.bai").toString()));
		assertTrue(UtilFunctions.hasChrInBamReference(chrBam, chrFolder.resolve("sample.bai").toString()));

		assertEquals("chr1", UtilFunctions.fitChrTypeWithBamReference("1", true));
		assertEquals("chr1", UtilFunctions.fitChrTypeWithBamReference("chr1", true));
		assertEquals("1", UtilFunctions.fitChrTypeWithBamReference("chr1", false));
		assertEquals("1", UtilFunctions.fitChrTypeWithBamReference("1", false));
	}
}
