/*
 * Plain holder for one location record: a Long id, a device serial, and GPS and cell information
 * each kept as a string. Every field has a getter and a setter.
 */
package mate.steel.com.t620.bean;

public class LocationDataBean {

    private Long id;
    private String sn;
    private String gpsInfoBean;
    private String cellInfoBean;

    public LocationDataBean(Long id, String sn, String gpsInfoBean,
            String cellInfoBean) {
        this.id = id;
        this.sn = sn;
        this.gpsInfoBean = gpsInfoBean;
        this.cellInfoBean = cellInfoBean;
    }

    /**
     * Leaves every field null, including id, until the setters run.
     */
    public LocationDataBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getGpsInfoBean() {
        return gpsInfoBean;
    }

    public void setGpsInfoBean(String gpsInfoBean) {
        this.gpsInfoBean = gpsInfoBean;
    }

    public String getCellInfoBean() {
        return cellInfoBean;
    }

    public void setCellInfoBean(String cellInfoBean) {
        this.cellInfoBean = cellInfoBean;
    }
}
