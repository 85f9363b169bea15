/*
 * A marker for rules that produce candidate memberships; it adds no methods.
 */
package com.pelvirio.bpms.core.model.allocation;

public
interface PositiveRule extends AllocationRule {
}
