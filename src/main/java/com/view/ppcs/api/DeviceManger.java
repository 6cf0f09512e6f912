package com.view.ppcs.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices the app knows, in the order they were added.
 */
public class DeviceManger {

    public static List<Device> deviceList = new ArrayList<>();
}
