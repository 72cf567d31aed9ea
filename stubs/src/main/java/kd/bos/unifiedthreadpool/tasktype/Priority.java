// Stand-in for the Kingdee platform's Priority of the unified thread pool: the priority of a task type by level.
package kd.bos.unifiedthreadpool.tasktype;

public enum Priority {
    HIGHEST(9),
    HIGH(7),
    MEDIUM(5),
    LOW(3),
    LOWEST(1);

    private final int level;

    Priority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public static Priority getByLevel(int level) {
        for (Priority priority : values()) {
            if (priority.level == level) {
                return priority;
            }
        }
        throw new IllegalArgumentException("no priority of level " + level);
    }
}
