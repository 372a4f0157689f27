/*
 * Holds the details of a fine charge: three optional text fields stored in charges_contraventions.
 * Its empty REST path makes getRestUrl return "" rather than null. Setters turn empty strings into
 * null.
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

@Entity(table = "charges_contraventions")
@Sync(restUrl = "")
public class ChargeContravention extends BaseModel {
    @Column(description = "Reason", name = "reason", order = 10)
    @FieldName(name = "reason")
    private String reason;

    @Column(description = "Verbal", name = "verbal", order = 11)
    @FieldName(name = "verbal")
    private String verbal;

    @Column(description = "Register", name = "register", order = 12)
    @FieldName(name = "register")
    private String register;

    public ChargeContravention() {

    }

    public ChargeContravention(Long id, String reason, String verbal, String register) {
        super(id);
        this.setReason(reason);
        this.setVerbal(verbal);
        this.setRegister(register);
    }

    @Override
    public boolean isValid() {
        // All three texts must be present.
        return reason != null && verbal != null && register != null;
    }

    @Override
    public boolean isNullable() {
        // True only when all three are missing; a record with some but not all of them is neither
        // valid nor nullable.
        return reason == null && verbal == null && register == null;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        // Empty strings become null, so validity checks treat them as missing.
        this.reason = reason == null || reason.isEmpty() ? null : reason;
    }

    public String getVerbal() {
        return verbal;
    }

    public void setVerbal(String verbal) {
        this.verbal = verbal == null || verbal.isEmpty() ? null : verbal;
    }

    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register == null || register.isEmpty() ? null : register;
    }
}
