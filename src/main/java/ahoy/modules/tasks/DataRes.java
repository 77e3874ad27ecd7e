/*
 * Holds downloaded bytes in a ByteArray as an OK result. getData unwraps them and returns null
 * when no holder is present, for example after addError clears the object.
 */
package ahoy.modules.tasks;

/**
 * A result that contains the downloaded data.
 */
public class DataRes extends Res<DataRes.ByteArray> {

    public DataRes(byte[] data) {
        super(new ByteArray(data));
    }

    public DataRes(ByteArray bytes) {
        super(bytes);
    }

    public byte[] getData() {
        return this.getResult() == null ? null : this.getResult().data;
    }

    public static class ByteArray {
        public final byte[] data;

        public ByteArray(byte[] data) {
            this.data = data;
        }
    }
}
