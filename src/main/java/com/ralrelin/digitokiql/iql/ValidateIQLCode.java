/*
 * Lets a user enter an IQL code and checks it with the server in two rounds over one WebSocket.
 * The enter button sends the code with the stored auth token. A reply saying the user is an IQL
 * user is turned into a model and sent back as an authentication request. A successful login reply
 * then opens the profile screen with the user data and the entered code. Every reply arrives in
 * output() on the socket's thread, which posts dialog and toast changes to the main thread, and a
 * failed send reopens the socket through start().
 */
package com.ralrelin.digitokiql.iql;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.PojoResponse.UserRegistrationRes;
import com.ralrelin.digitokiql.iql.PojoResponse.ValidateCodeRes;
import com.ralrelin.digitokiql.iql.extras.SharedPrefManager;
import com.ralrelin.digitokiql.iql.iql_model.UserRegistration_model;
import com.ralrelin.digitokiql.iql.iql_model.ValidateIQLCode_model;
import com.ralrelin.digitokiql.iql.profile.IQLUserProfile;
import com.ralrelin.digitokiql.socket.SocketAPIListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;

public class ValidateIQLCode extends MusicBaseActivity {
    public EditText codeInput;
    public ImageView enterButton;
    /**
     * Shown when a code is submitted and dismissed by every reply branch except the one that sends
     * the second request, so it stays up across both rounds.
     */
    public ProgressDialog progressDialog;

    /**
     * Opened by start() in onCreate and replaced whenever a send fails; every request and reply in
     * this screen goes through it.
     */
    public WebSocket ws;
    public OkHttpClient client;

    /**
     * Read once in onCreate and added to both requests.
     */
    public String authToken;

    /**
     * First round: sends the ILPUser request with the code as iqlId. OkHttp's send returns false
     * when the socket is closing or closed or its buffer is full. In that case start() opens a new
     * socket for later requests, and this request itself is not sent again.
     */
    private void CreateRequest(String iqlCode){
        //Send Data to the server
        JsonObject request = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("iqlId", iqlCode);
        data.addProperty("authToken", authToken);
        request.addProperty("action", "ILPUser");
        request.add("data",data);

        if(!ws.send(request.toString())){
            start();
        }
    }
    /**
     * Second round: copies every field of the model built from the server's reply into an
     * ILPUserAuthentication request, adds the auth token and stage, and sends it the same way as
     * CreateRequest.
     */
    private void UserRegistration(ValidateIQLCode_model request){
        //Send data
        JsonObject requestObj = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("active", request.isActive());
        data.addProperty("deleted", request.isDeleted());
        data.addProperty("_id", request.get_id());
        data.addProperty("name", request.getName());
        data.addProperty("iqlId", request.getIqlId());
        data.addProperty("grade", request.getGrade());
        data.addProperty("mobile", request.getMobile());
        data.addProperty("email", request.getEmail());
        data.addProperty("state", request.getState());
        data.addProperty("city", request.getCity());
        data.addProperty("school", request.getSchool());
        data.addProperty("pincode", request.getPincode());
        data.addProperty("gender", request.getGender());
        data.addProperty("dob", request.getDob());
        data.addProperty("zone", request.getZone());
        data.addProperty("quiz_code", request.getQuiz_code());
        data.addProperty("__v", request.get__v());
        data.addProperty("authToken", authToken);
        requestObj.addProperty("action", "ILPUserAuthentication");
        requestObj.add("data", data);

        // Added after data was attached to requestObj; JsonObject holds a reference to data, so
        // stage still appears in the sent JSON.
        data.addProperty("stage", Globals.STAGE);

        if(!ws.send(requestObj.toString())){
            start();
        }
    }

    /**
     * Chooses a branch by the exact msg text. Replies without msg, or with a JSON null msg, are
     * ignored and leave the progress dialog showing. A reply that is not a JSON object makes
     * getAsJsonObject throw.
     */
    private void output(String res){
        JsonObject outputData = JsonParser.parseString(res).getAsJsonObject();
        if(outputData.has("msg") && !outputData.get("msg").isJsonNull()){
            // First-round success: the dialog stays open because the second request goes out right
            // away and its reply dismisses it.
            if(outputData.get("msg").getAsString().equals("User is an IQL User.")){
                Gson gson = new Gson();
                // Gson maps the whole reply onto ValidateCodeRes. The model constructor is
                // positional, so a change to ValidateIQLCode_model's parameters means matching
                // this argument list.
                ValidateCodeRes codeRes = gson.fromJson(outputData, new TypeToken<ValidateCodeRes>(){}.getType());
                ValidateIQLCode_model model = new ValidateIQLCode_model(codeRes.data.id,
                                                                        codeRes.data.name,
                                                                        codeRes.data.iqlId,
                                                                        codeRes.data.grade,
                                                                        codeRes.data.mobile,
                                                                        codeRes.data.email,
                                                                        codeRes.data.state,
                                                                        codeRes.data.city,
                                                                        codeRes.data.school,
                                                                        codeRes.data.pincode,
                                                                        codeRes.data.gender,
                                                                        codeRes.data.dob,
                                                                        codeRes.data.zone,
                                                                        codeRes.data.quizCode,
                                                                        codeRes.data.active,
                                                                        codeRes.data.deleted,
                                                                        codeRes.data.v);

                UserRegistration(model);
            }else if(outputData.get("msg").getAsString().equals("User is not an IQL User.")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(ValidateIQLCode.this,
                                "The IQL Code you entered seems incorrect \n " +
                                        "Please Check your IQL Code!", Toast.LENGTH_SHORT).show();
                    }
                });
            }else if(outputData.get("msg").getAsString().equals("User logged in successfully!")){

                Gson gson = new Gson();
                // Second-round success: the model is built on the socket thread and then used
                // inside the main-thread runnable.
                UserRegistrationRes registrationRes = gson.fromJson(outputData, new TypeToken<UserRegistrationRes>(){}.getType());
                UserRegistration_model model = new UserRegistration_model(registrationRes.data.id,
                                                                        registrationRes.data.name,
                                                                        registrationRes.data.gender,
                                                                        registrationRes.data.authToken,
                                                                        registrationRes.data.email,
                                                                        registrationRes.data.dob,
                                                                        registrationRes.data.school,
                                                                        registrationRes.data.city,
                                                                        registrationRes.data.zone,
                                                                        registrationRes.data.state,
                                                                        registrationRes.data.grade,
                                                                        registrationRes.data.profilePicture,
                                                                        registrationRes.data.phone,
                                                                        registrationRes.data.username,
                                                                        registrationRes.data.iQLCode,
                                                                        registrationRes.data.userId);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Intent intent = new Intent(ValidateIQLCode.this, IQLUserProfile.class);
                        // The model is passed whole as an extra, so UserRegistration_model must be
                        // a type putExtra accepts, such as Serializable or Parcelable.
                        intent.putExtra("UserRegistrationData", model);
                        // IQLCode carries the trimmed text that is in the input field when this
                        // runs.
                        intent.putExtra("IQLCode", codeInput.getText().toString().trim());
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                    }
                });
            }else if(outputData.get("msg").getAsString().equals("Mobile Number do not matched with ILP data!")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(ValidateIQLCode.this, ""+outputData.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(ValidateIQLCode.this, ""+outputData.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Opens a socket whose replies go to output(). Any previous one is first closed with the
     * normal-closure code 1000, so ws holds a single socket.
     */
    private void start(){
        SocketAPIListener socketAPIListener = new SocketAPIListener() {
            @Override
            public void onMessage(@NotNull WebSocket webSocket,@NotNull String message) {
                output(message);
            }
        };

        Request request = socketAPIListener.getSocketRequest(Globals.Server_url);
        if (ws != null) ws.close(1000, null);
        ws = client.newWebSocket(request,socketAPIListener);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the socket held in ws with normal-closure code 1000.
        if (ws != null) ws.close(1000, null);
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling, then opens RequestIQLCode with a cross-fade and finishes
        // this screen.
        super.onBackPressed();
        startActivity(new Intent(this,RequestIQLCode.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_iql_code);

        client = new OkHttpClient.Builder().build();
        // The socket must exist before the button is used, since CreateRequest calls ws.send
        // without a null check.
        start();

        authToken = SharedPrefManager.getInstance(this).getAuthToken();



        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please Wait...");
        progressDialog.setMessage("Fetching User Data");
        codeInput = findViewById(R.id.code_et);
        enterButton = findViewById(R.id.enter);

        // AllCaps upper-cases typed letters, so typing "ab12" sends "AB12".
        codeInput.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeInput.getText().toString().trim();
                // Input that is empty after trimming shows an error on the field and sends
                // nothing; otherwise the request goes out and the dialog is shown.
                if(!code.isEmpty()){
                    CreateRequest(code);
                    progressDialog.show();
                }else {
                    codeInput.setError("Field Can't be Empty");
                }
            }
        });

    }
}
