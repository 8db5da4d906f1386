package javax.realtime;

/**
 * A priority plus an importance, which ranks objects of equal priority.
 */
public class ImportanceParameters extends PriorityParameters {

    private int importance;

    public ImportanceParameters(int priority, int importance) {
        super(priority);
        this.importance = importance;
    }

    public int getImportance() {
        return importance;
    }
}
