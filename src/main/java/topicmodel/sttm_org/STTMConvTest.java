package topicmodel.sttm_org;

public class STTMConvTest {
	public STTMConvTest() { throw new Error("Unresolved compilation problems: \n\tThe import cc cannot be resolved\n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n"); }

	public static void main(String[] args) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n\tDirichlet cannot be resolved to a type\n");
	}

	public static int sampleIndex(double[] probs) { throw new Error("Unresolved compilation problem: \n"); }
}
