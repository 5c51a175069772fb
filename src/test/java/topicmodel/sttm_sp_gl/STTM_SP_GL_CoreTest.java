/*
 * Runs the STTM_SP_GL core on the tiny sequence corpus and checks its CSV outputs, then passes the
 * core's file prefix to the Util so it can score the test split. Each test builds its corpus in a
 * fresh temporary directory, so the tests share no files.
 */
package topicmodel.sttm_sp_gl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import topicmodel.util.TinySequences;

class STTM_SP_GL_CoreTest {
	@Test
	void coreThenUtil() throws Exception {
		Path dir = TinySequences.write();
		STTM_SP_GL_Core.main(new String[] { "-d", dir.toString(), "-c", "2", "-t", "2", "-i", "5", "-a", "0.0001", "-b", "0.1", "-g", "0.1" });
		// The prefix must match how the core names its files: -a 0.0001 appears as 1.0E-4, and
		// E1.0 is present even though no -e option is passed.
		String prefix = "STTM_SP_GL-T2-C2-A1.0E-4-B0.1-G0.1-E1.0-I5";
		// two shared topics plus one topic for each class
		assertEquals(",T0,T1,T2,T3", Files.readAllLines(dir.resolve(prefix + "-Phi.csv")).get(0));
		TinySequences.checkMu(dir, prefix, 2);

		STTM_SP_GL_Util.main(new String[] { dir.toString(), prefix, "test", "ml", "true" });
		TinySequences.checkUtilOutput(dir, prefix, 4, 1e-4);
		TinySequences.checkDocInNoSequence(dir, prefix, STTM_SP_GL_Util.class);
	}

	@Test
	void classesFollowLabelsFarApart() throws Exception {
		Path dir = TinySequences.write();
		// Gamma 1 and 200 iterations give checkLabelGroups a run long enough for the labels near
		// 0.1 and near 0.9 to end up in different classes.
		STTM_SP_GL_Core.main(new String[] { "-d", dir.toString(), "-c", "2", "-t", "2", "-i", "200", "-a", "0.1", "-b", "0.1", "-g", "1" });
		TinySequences.checkLabelGroups(dir, "STTM_SP_GL-T2-C2-A0.1-B0.1-G1.0-E1.0-I200");
	}

	@Test
	void countsStayWholeWithThreads() throws Exception {
		Path dir = TinySequences.writeMany(300);
		// This is a threaded run over 300 sequences: checkSums fails whenever the sum arrays drift
		// from the counts while four threads sample at once.
		STTM_SP_GL_Core.main(new String[] { "-d", dir.toString(), "-c", "3", "-t", "5", "-i", "10", "-th", "4", "-a", "0.1", "-b", "0.1", "-g", "0.1" });
		TinySequences.checkSums(dir, "STTM_SP_GL-T5-C3-A0.1-B0.1-G0.1-E1.0-I10");
	}
}
