// Stand-in for the VK SDK's users API: users.get answers with the authorized user.
package com.vk.sdk.api.methods;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

public class VKApiUsers {

    public VKRequest get(VKParameters parameters) {
        return new VKRequest(() -> {
            VKApiUserFull user = VKSdk.getLoggedInUser();
            if (user == null) {
                return null;
            }
            VKList<VKApiUserFull> users = new VKList<VKApiUserFull>();
            users.add(user);
            return users;
        });
    }
}
