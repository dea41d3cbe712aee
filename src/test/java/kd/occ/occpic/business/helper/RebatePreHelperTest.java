/*
 * Checks that RebatePreHelper.setRate reads an entry row's material, copies that material's tax
 * rate id and percentage onto the row, and derives the tax from the rebate amount. It also checks
 * that the row's tax is left as it was when the material or its rate is missing. setUp resets the
 * TestData store and saves a 13 tax rate and a material that points to it, and the row helper
 * builds the rows that setRate receives.
 */
package kd.occ.occpic.business.helper;

import static kd.occ.occpic.business.TestData.assertAmount;
import static kd.occ.occpic.business.TestData.dec;
import static kd.occ.occpic.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.occpic.business.TestData;

class RebatePreHelperTest {

    private DynamicObject taxRate;
    private DynamicObject material;

    @BeforeEach
    void setUp() {
        TestData.reset();
        taxRate = save("bd_taxrate", "taxrate", dec("13"));
        material = save("bd_material", "taxrate", taxRate);
    }

    /**
     * Builds an unsaved entryentity row from a material (which may be null), a rebate amount
     * parsed by dec and a flag saying whether that amount already includes tax.
     */
    private DynamicObject row(Object material, String amount, boolean isTax) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("entryentity");
        row.set("material", material);
        row.set("rebateamount", dec(amount));
        row.set("istax", isTax);
        return row;
    }

    @Test
    void taxFromTheMaterialsRate() {
        DynamicObject included = row(material, "113", true);
        RebatePreHelper.setRate(included);
        assertEquals(taxRate.getPkValue(), included.get("taxrateid"));
        // For a tax-included amount the tax is taken out of 113: 113 - 113 / 1.13 = 113 - 100 =
        // 13.
        assertAmount("13", included.getBigDecimal("taxrate"));
        assertAmount("13", included.getBigDecimal("tax"));

        DynamicObject excluded = row(material, "100", false);
        RebatePreHelper.setRate(excluded);
        // For a tax-excluded amount the tax is added on top: 100 × 13% = 13, so both rows end with
        // the same tax.
        assertAmount("13", excluded.getBigDecimal("tax"));
    }

    @Test
    void rowsWithoutMaterialOrRateKeepTheirTax() {
        DynamicObject noMaterial = row(null, "100", false);
        noMaterial.set("tax", dec("1"));
        RebatePreHelper.setRate(noMaterial);
        assertAmount("1", noMaterial.getBigDecimal("tax"));

        // This material is saved without a taxrate field, so setRate has no rate to use and the
        // preset tax of 2 must survive.
        DynamicObject noRate = row(save("bd_material"), "100", false);
        noRate.set("tax", dec("2"));
        RebatePreHelper.setRate(noRate);
        assertAmount("2", noRate.getBigDecimal("tax"));
    }
}
