// Stand-in for the treasury layer (kd.tmc.fbp), not the real one: the base of field-name holders.
package kd.tmc.fbp.common.property;

public class TmcBillDataProp {
}
