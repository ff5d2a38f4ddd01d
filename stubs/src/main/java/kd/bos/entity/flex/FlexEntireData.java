// Stand-in for the host platform (kd.bos): the values of a flex (assist dimension) group, one per
// flex property.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

public class FlexEntireData {
    private List<FlexData> flexDatas = new ArrayList<>();

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    public static class FlexData {
        private String propId;
        private String value;

        public FlexData() {
        }

        public FlexData(String propId, String value) {
            this.propId = propId;
            this.value = value;
        }

        public String getPropId() {
            return propId;
        }

        public void setPropId(String propId) {
            this.propId = propId;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return propId + "=" + value;
        }
    }
}
