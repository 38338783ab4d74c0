package unnamed;

/**
 * Creates nodes.
 * 
 * See {@link DataNode}.
 */
public interface NodeFactory {
	/**
	 * Only the signature is fixed here. No rule is set for null or out-of-range arguments.
	 */
	DataNode createNode(int type,
			int parent,
			DataNode leftBefore,
			GroupNode autoGroup,
			int commentNumber
	);
}
