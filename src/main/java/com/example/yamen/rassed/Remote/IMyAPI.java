/*
 * Declares the Retrofit service for the backend, with each method bound to a POST on a script path
 * resolved against Common.BASE_URL. All methods except uploadFile are form-encoded, and each
 * @Field string becomes the form key, so changing an annotation value changes the request while
 * renaming the Java parameter does not. Every method returns a Call that sends nothing until it is
 * executed or enqueued. Replies are wrapped in shared holders such as APILabels for lookup lists,
 * APIValidation for actions and APIResponse for user records.
 */
package com.example.yamen.rassed.Remote;

import com.example.yamen.rassed.Model.APIComments;
import com.example.yamen.rassed.Model.APICount;
import com.example.yamen.rassed.Model.APIEtablissements;
import com.example.yamen.rassed.Model.APILabels;
import com.example.yamen.rassed.Model.APINotification;
import com.example.yamen.rassed.Model.APIResponse;
import com.example.yamen.rassed.Model.APIValidation;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface IMyAPI {
    /**
     * The int goes out as its decimal text, so user 42 is sent as id_utilisateur=42, and the count
     * comes back in APICount.
     */
    @FormUrlEncoded
    @POST("nb_etab_user.php")
    Call<APICount> nbEtabByUser(@Field("id_utilisateur") int id_utilisateur);

    /**
     * Six string keys: email, nom, gouvernorat, delegation, etablissement and typeetab.
     */
    @FormUrlEncoded
    @POST("propose_etab_email.php")
    Call<APIValidation> proposeEtablissement(  @Field("email") String email,
                                               @Field("nom") String nom,@Field("gouvernorat") String gouvernorat,
                                               @Field("delegation") String delegation,
                                               @Field("etablissement") String etablissement
            ,@Field("typeetab") String typeetab);

    /**
     * Filters by the gouv, dele and typeetab keys and returns labels, the same wrapper the
     * single-key lookups below use.
     */
    @FormUrlEncoded
    @POST("etablissements.php")
    Call<APILabels> getEtablissements(  @Field("gouv") String gouv,
                                      @Field("dele") String dele, @Field("typeetab") String typeetab);

    /**
     * Returns a bare Boolean, so the configured converter must turn the raw body into a boolean.
     * tel travels as an int's decimal text.
     */
    @FormUrlEncoded
    @POST("addJardinEnfants.php")
    Call<Boolean> addJardinEnfants(  @Field("gouvernorat") String gouvernorat,
                                     @Field("delegation") String delegation,
                                     @Field("label") String label,
                                     @Field("adresse") String adresse,
                                     @Field("tel") int tel,
                                     @Field("email") String email);

    @FormUrlEncoded
    @POST("userById.php")
    Call<APIResponse> getUserById(@Field("id") int id);

    /**
     * The notification id is sent under the key id_notification, even though the Java parameter is
     * named id.
     */
    @FormUrlEncoded
    @POST("comments.php")
    Call<APIComments> getComments(@Field("id_notification") int id);

    @FormUrlEncoded
    @POST("pw_mail.php")
    Call<APIValidation> getPW(@Field("email") String email);

    @FormUrlEncoded
    @POST("isUser.php")
    Call<APIValidation> isUserExists(@Field("email") String email);

    /**
     * The lookups from here through getDomaines each send a single no key with a caller-chosen
     * value; they differ only in the script they call.
     */
    @FormUrlEncoded
    @POST("types_etab.php")
    Call<APILabels> getTypesEtab(@Field("no") String no);

    @FormUrlEncoded
    @POST("gouvernorats.php")
    Call<APILabels> getGouvernorats(@Field("no") String no);

    @FormUrlEncoded
    @POST("type_probleme.php")
    Call<APILabels> getTypeProbleme(@Field("no") String no);

    @FormUrlEncoded
    @POST("attributs.php")
    Call<APILabels> getAttributs(@Field("no") String no);

    @FormUrlEncoded
    @POST("place_probleme.php")
    Call<APILabels> getPlaceProbleme(@Field("no") String no);

    @FormUrlEncoded
    @POST("domaines.php")
    Call<APILabels> getDomaines(@Field("no") String no);

    /**
     * Takes a plain int id but sends it under the key id_utilisateur.
     */
    @FormUrlEncoded
    @POST("liste_etabs.php")
    Call<APIEtablissements> getEtablissementsByUser(@Field("id_utilisateur") int id);

    @FormUrlEncoded
    @POST("delegations.php")
    Call<APILabels> getDelegations(
            @Field("gouv") String gouv);

    /**
     * Sends every profile field plus email and pw. Compared with updateUser it adds email and pw
     * and has no id.
     */
    @FormUrlEncoded
    @POST("register.php")
    Call<APIResponse> registerUser(  @Field("nom") String nom,
                                     @Field("prenom") String prenom,
                                     @Field("attribut") String attribut,
                                     @Field("domaine") String domaine,
                                     @Field("email") String email,
                                     @Field("pw") String pw,
                                     @Field("tel") int tel,
                                     @Field("gouvernorat") String gouvernorat,
                                     @Field("delegation") String delegation);

    @FormUrlEncoded
    @POST("login.php")
    Call<APIResponse> loginUser(    @Field("email") String email,
                                    @Field("pw") String pw);

    /**
     * The trailing id picks the user to update. Email and pw are not sent here, and password
     * changes go through updateUserPw.
     */
    @FormUrlEncoded
    @POST("update.php")
    Call<APIResponse> updateUser(   @Field("nom") String nom,
                                    @Field("prenom") String prenom,
                                    @Field("attribut") String attribut,
                                    @Field("domaine") String domaine,
                                    @Field("tel") int tel,
                                    @Field("gouvernorat") String gouvernorat,
                                    @Field("delegation") String delegation,
                                    @Field("id") int id);

    @FormUrlEncoded
    @POST("updatepw.php")
    Call<APIResponse> updateUserPw( @Field("id") int id,
                                    @Field("pw") String pw);

    /**
     * Links a user to an establishment named by strings. Removal in deleteEtablissementFromUser
     * instead needs the numeric id_etablissement.
     */
    @FormUrlEncoded
    @POST("add_etab_user.php")
    Call<APIValidation> setEtablissementToUser(  @Field("id_utilisateur") int id,
                                @Field("etablissement") String etablissement,
                                @Field("delegation") String delegation,
                                @Field("gouvernorat") String gouvernorat);

    @FormUrlEncoded
    @POST("delete_etab_user.php")
    Call<APIValidation> deleteEtablissementFromUser(  @Field("id_utilisateur") int id,
                                                 @Field("id_etablissement") int id_etablissement);


    /**
     * Only this call is multipart. file is a ready-made MultipartBody.Part that carries its own
     * part name, while name is sent as a second part named file, so callers must build both before
     * calling.
     */
    @Multipart
    @POST("upload_file.php")
    Call<APIValidation> uploadFile(@Part MultipartBody.Part file,
                                   @Part("file") RequestBody name);

    /**
     * The video and photo1 to photo4 fields are plain strings, not file bodies. longitude and
     * latitude go out as double text, so 10.18 is sent as 10.18.
     */
    @FormUrlEncoded
    @POST("notification.php")
    Call<APIValidation> addNotification(@Field("id_utilisateur") int id_utilisateur,
                                  @Field("id_etablissement") int id_etablissement,
                                  @Field("place_p") String place_p,
                                  @Field("type_p") String type_p,
                                  @Field("video") String video,
                                  @Field("photo1") String photo1,
                                  @Field("photo2") String photo2,
                                  @Field("photo3") String photo3,
                                  @Field("photo4") String photo4,
                                  @Field("texte") String texte,
                                  @Field("pseudonyme") String pseudonyme,
                                  @Field("longitude") double longitude,
                                  @Field("latitude") double latitude);


    /**
     * This method and the next post to the same notifications.php. They differ only in sending the
     * key no or the key id_utilisateur.
     */
    @FormUrlEncoded
    @POST("notifications.php")
    Call<APINotification> getListeNotificationDesc(@Field("no") String no);

    @FormUrlEncoded
    @POST("notifications.php")
    Call<APINotification> getListeNotificationDescByUser(@Field("id_utilisateur") int id);

    /**
     * Ties one comment to both a notification and a user and returns only an APIValidation.
     * Comment lists are read through getComments.
     */
    @FormUrlEncoded
    @POST("add_comment.php")
    Call<APIValidation> addComment(@Field("id_notification") int id_notification,
                                 @Field("id_utilisateur") int id_utilisateur,
                                 @Field("texte") String texte
    );

    /**
     * Sends all eight filter keys on every call. The establishment-type key here is typeEtab,
     * while other methods use typeetab, so the spelling must match this script.
     */
    @FormUrlEncoded
    @POST("filternotifications.php")
    Call<APINotification> getListeNotificationDescByFilter(@Field("id_utilisateur") int id_utilisateur,
                                                           @Field("date_creation") String date_creation,
                                                           @Field("gouvernorat") String gouvernorat,
                                                           @Field("delegation") String delegation,
                                                           @Field("etablissement") String etablissement,
                                                           @Field("type_p") String type_p,
                                                           @Field("place_p") String place_p,
                                                           @Field("typeEtab") String typeEtab);

}
