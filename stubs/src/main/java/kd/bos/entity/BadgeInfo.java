// Stand-in for the platform's badge of a control.
package kd.bos.entity;

public class BadgeInfo {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return String.valueOf(count);
    }
}
