// Stand-in for the suite's promotion deduction rules: promotion only (A), promotion and price discount (B), the
// larger for the customer (C), the smaller for the company (D).
package kd.occ.ocbase.common.enums;

public enum PromotionDiscounTypeEnum {
    PROMOTIONDISCOUNT("A"),
    PROMOTION_PRICEDISCOUNT("B"),
    CUSOMTER_PROMOTIONDISCOUNT("C"),
    COMPANY_PROMOTIONDISCOUNT("D");

    private final String value;

    PromotionDiscounTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
