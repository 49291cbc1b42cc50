package unnamed;

/**
 * The keys that every Enemy method compares with its own check0..check7.
 */
public class IntegrityCheck {
	public static final int[] values = {15649, 56197, 29370, 56177, 62061, 63123, 46551, 15171};
}
