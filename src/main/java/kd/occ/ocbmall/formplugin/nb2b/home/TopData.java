/*
 * Carries one entry's id, name and BigDecimal total through plain getters and setters, with no
 * checks on the values.
 */
package kd.occ.ocbmall.formplugin.nb2b.home;

import java.math.BigDecimal;

/**
 * 热销商品统计数据
 */
public class TopData {
    private Long id;
    private String name;
    /**
     * Starts as null, like id and name, until its setter runs.
     */
    private BigDecimal total;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }
}
