/*
 * Holds two values set in the constructor; no setters, only getters read them afterwards.
 */
package mate.steel.com.t620.model;

/**
 * 创建一个简单的「a-b」键值对
 */
public class Pair<K, V> {
    /**
     * 第一个值
     */
    private K first;

    /**
     * 第二个值
     */
    private V second;

    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    public K getFirst() {
        return first;
    }


    public V getSecond() {
        return second;
    }

}
