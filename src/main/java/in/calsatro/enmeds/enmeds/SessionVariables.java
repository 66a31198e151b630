/*
 * A process-wide singleton that holds the current user's order and delivery details, and maps
 * server status codes to display text. Buyer and pharmacy ids are written through to
 * SharedPrefManager under the keys "buyerId" and "pharmacyId" and are read back from there, so
 * they outlast the process. Every other field lives only in memory. setContext must run before the
 * id accessors, because they hand getmCtx() to SharedPrefManager.getInstance, which keeps the
 * first context it receives.
 */
package in.calsatro.enmeds.enmeds;

import android.content.Context;

public class SessionVariables {
    /**
     * Plain in-memory fields, filled through the setters below; they are not persisted and are
     * lost when the process ends.
     */
    String firstname,status,orderId,min,id,delivery_person,delivery_mobile,area,delivery_streetname,delivery_door_no,delivery_city,delivery_state,delivery_pincode,delivery_landmark,
    imageurl,pharmacyname,prescriptionPath,instruction;
    /**
     * Written by setBuyerId and printed by toString, but getBuyerId reads preferences rather than
     * this field.
     */
    static  String buyerId;
    String pharmacyId;

    private Context mCtx;
    /**
     * Created eagerly when the class loads; with the private constructor below, this is the only
     * instance.
     */
    static SessionVariables instance=new SessionVariables();
    /**
     * Matches known server codes case-insensitively and returns any other value unchanged. For
     * example, "del" becomes "Delivered" and "Returned" stays "Returned". A null status throws
     * NullPointerException, since equalsIgnoreCase is called on it.
     */
    public String getUIString(String status){
        if(status.equalsIgnoreCase("New")){
            status="Sent to pharmacy";
        }else if(status.equalsIgnoreCase("Pre")){
            status="Confirmed by pharmacy";
        }else if(status.equalsIgnoreCase("Dis")){
            status="Ready for pickup";
        }else if(status.equalsIgnoreCase("Onthe_way")){
            status="Picked up";
        }else if(status.equalsIgnoreCase("dlry_inprogres")){
            status="Out for delivery";
        }else if(status.equalsIgnoreCase("Del")){
            status="Delivered";
        }else if(status.equalsIgnoreCase("Canceled_by_Pharmacy")){
            status="Canceled by pharmacy";
        }

        return status;
    }
    private SessionVariables(){

    }
    public static SessionVariables getInstance(){
        return instance;
    }
    public  String getBuyerId(){

        // Returns null when no buyer id has ever been stored, because getFromDb defaults to null.
        return SharedPrefManager.getInstance(getmCtx()).getFromDb("buyerId");
    }
    public  void setBuyerId(String buyerId){
        SessionVariables.buyerId =buyerId;
        // storeToDb uses apply, which updates the in-memory preferences at once, so a following
        // getBuyerId already sees this value.
        SharedPrefManager.getInstance(getmCtx()).storeToDb("buyerId",buyerId);
        System.out.println("buyerId="+buyerId);
    }
    public String getPharmacyId() {
        // Like getBuyerId, returns null until setPharmacyId has stored a value, whatever the
        // pharmacyId field holds.
        return SharedPrefManager.getInstance(getmCtx()).getFromDb("pharmacyId");
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
        SharedPrefManager.getInstance(getmCtx()).storeToDb("pharmacyId",pharmacyId);
    }

    public String getPrescriptionPath() {
        return prescriptionPath;
    }

    public void setPrescriptionPath(String prescriptionPath) {
        this.prescriptionPath = prescriptionPath;
    }

    public String getfirstname(){return firstname;}
    public void setfirstname(String firstname){this.firstname = firstname;}

    public String getPharmacyname(){return pharmacyname;}
    public void setPharmacyname(String pharmacyname){this.pharmacyname = pharmacyname;}

    public String getImageurl(){return imageurl;}
    public void setImageurl(String imageurl){this.imageurl = imageurl;}

    public String getDeliveryPerson(){return delivery_person;}
    /**
     * Each delivery setter below also prints the new value to standard output.
     */
    public void setDeliveryPerson(String delivery_person){this.delivery_person = delivery_person;
        System.out.println("delivery_person="+this.delivery_person);}

    public String getDeliveryMobile(){return delivery_mobile;}
    public void setDeliveryMobile(String delivery_mobile){this.delivery_mobile = delivery_mobile;
        System.out.println("delivery_mobile="+this.delivery_mobile);}

    public String getDeliveryPincode(){return delivery_pincode;}
    public void setDeliveryPincode(String delivery_pincode){this.delivery_pincode = delivery_pincode;
        System.out.println("delivery_pincode="+this.delivery_pincode);}

    public String getDeliveryStreet(){return delivery_streetname;}
    public void setDeliveryStreet(String delivery_streetname){this.delivery_streetname = delivery_streetname;
        System.out.println("delivery_streetname="+this.delivery_streetname);}

    public String getDeliveryDoorno(){return delivery_door_no;}
    public void setDeliveryDoorno(String delivery_door_no){this.delivery_door_no = delivery_door_no;
        System.out.println("delivery_door_no="+this.delivery_door_no);}

    public String getDeliveryCity(){return delivery_city;}
    public void setDeliveryCity(String delivery_city){this.delivery_city = delivery_city;
        System.out.println("delivery_city="+this.delivery_city);}

    public String getDeliveryState(){return delivery_state;}
    public void setDeliveryState(String delivery_state){this.delivery_state = delivery_state;
        System.out.println("delivery_state="+this.delivery_state);}

    public String getDeliveryLandmark(){return delivery_landmark;}
    public void setDeliveryLandmark(String delivery_landmark){this.delivery_landmark = delivery_landmark;
        System.out.println("delivery_landmark="+this.delivery_landmark);}

    public String getArea(){return area;}
    public void setArea(String area){this.area = area;
        System.out.println("area="+this.area);}

    public String getID(){return id;}
    public void setID(String id){this.id = id;}

    public String getMin(){return min;}
    public void setMin(String min){this.min = min;}

    public String getOrderId(){return orderId;}
    public void setOrderId(String orderId){this.orderId = orderId;}

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }
    public String getInstruction() {
        return instruction;
    }

    public void setStatus(String status){this.status = status;}
    public String getStatus(){return status;}

    /**
     * Must be called with a usable Context before any buyer or pharmacy id accessor. If
     * SharedPrefManager is not yet created, that context is the one it keeps.
     */
    public void setContext(Context context) {
        this.mCtx = context;
    }
    public Context getmCtx() {
        return this.mCtx;
    }

    @Override
    public String toString(){
        // Only prints the two ids; the returned text is the default Object representation.
        System.out.println("buyerid="+buyerId+"&pharmacyid="+pharmacyId);
        return super.toString();
    }
}
