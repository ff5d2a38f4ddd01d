/*
 * A serializable value for one check message, holding the model number, data number, data id and
 * text. Its fields are set only through the four-argument constructor; the no-argument constructor
 * leaves them all null.
 */
package kd.fi.v2.fah.validator;

import java.io.Serializable;

/**
 * A check's message about one piece of external data, known by its model and data number.
 */
public class MsgInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String modelNumber;
    private String dataNumber;
    private Long dataId;
    private String msg;

    public MsgInfo() {
    }

    public MsgInfo(String modelNumber, String dataNumber, Long dataId, String msg) {
        this.modelNumber = modelNumber;
        this.dataNumber = dataNumber;
        this.dataId = dataId;
        this.msg = msg;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getDataNumber() {
        return dataNumber;
    }

    public Long getDataId() {
        return dataId;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // Only the data number and the message appear, as in "SO-1: text"; a null data number
        // prints as "null".
        return dataNumber + ": " + msg;
    }
}
