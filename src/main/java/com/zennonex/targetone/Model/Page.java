package com.zennonex.targetone.Model;

import org.json.JSONObject;

/**
 * The page section of a ClickStreamRequest. APIRequestClass sends it as an empty object.
 */
public class Page extends JSONObject {
}
