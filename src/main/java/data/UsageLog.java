/*
 * Holds one usage record. Four constructors each fill a different subset of the fields, and any
 * field a constructor does not set stays 0 for ints or null for strings. Text values such as VIN,
 * make, model, year and QR code sit beside numeric car and immo ids, use and key counts, and
 * success, payment and rating values. Eight text fields have two getters, one with an m prefix and
 * one without, that return the same value. Only those text fields and the QR code have setters.
 */
package data;

public class UsageLog {

    private int mId;
    private String mVin;
    private int mCarId;
    private int mImmoId;
    private String mDate;
    private int mUseTimes;
    private int mSync;
    private String mType;
    /**
     * procedureStart is text, not a number. Only the second and third constructors set it.
     */
    private String procedureStart;
    private int keysToProgram;
    private int mSuccess;
    private int paid;
    private int rate;
    private String rateComment;
    private String mChipCode;

    private String mMake;
    private String mModel;
    private String mYear;
    private String mProgramming;
    private String mRemote;
    private String mQrCode;

    /**
     * Sets only the nine text fields: VIN, date, make, model, year, programming, type, remote and
     * QR code. Every int, procedureStart, rateComment and the chip code keep their defaults.
     */
    public UsageLog(String mVin, String mDate, String mMake, String mModel, String mYear, String mProgramming, String mType,
                    String mRemote, String qrCode) {
        this.mVin = mVin;
        this.mDate = mDate;
        this.mMake = mMake;
        this.mModel = mModel;
        this.mYear = mYear;
        this.mProgramming = mProgramming;
        this.mType = mType;
        this.mRemote = mRemote;
        this.mQrCode = qrCode;
    }

    /**
     * Sets only make, model, year, procedureStart, rate and rateComment. The VIN, date and every
     * id stay unset, so getVin returns null and getmId returns 0.
     */
    public UsageLog(String mMake, String mModel, String mYear, String procedureStart, int rate, String rateComment) {
        this.mMake = mMake;
        this.mModel = mModel;
        this.mYear = mYear;
        this.procedureStart = procedureStart;
        this.rate = rate;
        this.rateComment = rateComment;
    }


    /**
     * Sets fifteen fields, storing the typeId argument in mType. Make, model, year, programming,
     * remote and QR code are left unset unless setters fill them later.
     */
    public UsageLog(int id, String vin, int carId, int immoId, String date, int useTimes, int sync, String typeId,
                    String procedureStart, int keysToProgram, int success, int paid, int rate, String rateComment, String chipCode) {
        this.mId = id;
        this.mVin = vin;
        this.mCarId = carId;
        this.mImmoId = immoId;
        this.mDate = date;
        this.mUseTimes = useTimes;
        this.mSync = sync;
        this.mType = typeId;
        this.procedureStart = procedureStart;
        this.keysToProgram = keysToProgram;
        this.mSuccess = success;
        this.paid = paid;
        this.rate = rate;
        this.rateComment = rateComment;
        this.mChipCode = chipCode;
    }

    /**
     * Shares its first seven parameters with the fifteen-argument constructor, then takes make,
     * model, year and type as text. It leaves procedureStart, keysToProgram, success, paid, rate,
     * rateComment, chip code, programming, remote and QR code unset.
     */
    public UsageLog(int id, String vin, int carId, int immoId, String date, int useTimes, int sync, String make, String model, String year, String type) {
        this.mId = id;
        this.mVin = vin;
        this.mCarId = carId;
        this.mImmoId = immoId;
        this.mDate = date;
        this.mUseTimes = useTimes;
        this.mSync = sync;
        this.mMake = make;
        this.mModel = model;
        this.mYear = year;
        this.mType = type;
    }

    public int getmId() {
        return mId;
    }

    public String getmVin() {
        return mVin;
    }

    public String getmDate() {
        return mDate;
    }

    public String getmMake() {
        return mMake;
    }

    public String getmModel() {
        return mModel;
    }

    public String getmYear() {
        return mYear;
    }

    public String getmProgramming() {
        return mProgramming;
    }

    public String getmType() {
        return mType;
    }

    public String getmRemote() {
        return mRemote;
    }

    public int getmImmoId() {
        return mImmoId;
    }

    public int getmCarId() {
        return mCarId;
    }

    public int getmUseTimes() {
        return mUseTimes;
    }

    public int getmSync() {
        return mSync;
    }

    /**
     * getVin and getmVin return the same field; the same pairing holds for date, make, model,
     * year, programming, type and remote.
     */
    public String getVin() {
        return mVin;
    }

    public void setVin(String mVin) {
        this.mVin = mVin;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String mDate) {
        this.mDate = mDate;
    }

    public String getMake() {
        return mMake;
    }

    public void setMake(String mMake) {
        this.mMake = mMake;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String mModel) {
        this.mModel = mModel;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String mYear) {
        this.mYear = mYear;
    }

    public String getProgramming() {
        return mProgramming;
    }

    public void setProgramming(String mProgramming) {
        this.mProgramming = mProgramming;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getRemote() {
        return mRemote;
    }

    public void setRemote(String mRemote) {
        this.mRemote = mRemote;
    }

    public int getKeysToProgram() {
        return keysToProgram;
    }

    public String getProcedureStart() {
        return procedureStart;
    }

    public int getSuccess() {
        return mSuccess;
    }

    public int getPaid() {
        return paid;
    }

    public int getRate() {
        return rate;
    }

    public String getRateComment() {
        return rateComment;
    }

    public String getChipCode() {
        return mChipCode;
    }

    public String getQrCode() {
        return mQrCode;
    }

    public void setQrCode(String qrCode) {
        this.mQrCode = qrCode;
    }

    @Override
    public String toString() {
        // Joins ten values with '-': car id, immo id, date, use times, procedure start, keys to
        // program, type, success, chip code and QR code. VIN, make, model and year are not
        // included. Fields the chosen constructor left unset print as 0 or null. For example, an
        // object from the fifteen-argument constructor with no setQrCode call ends in "-null".
        return getmCarId() + "-" + getmImmoId() + "-" + getmDate() + "-" + getmUseTimes() + "-" + getProcedureStart() + "-" +
                getKeysToProgram() + "-" + getmType() + "-" + getSuccess() + "-" + getChipCode() + "-" + getQrCode();
    }
}
