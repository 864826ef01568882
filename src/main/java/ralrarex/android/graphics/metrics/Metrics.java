package ralrarex.android.graphics.metrics;

public class Metrics {
}
