/*
 * Lists the agreements setup asks for. Each has a number that is its JSON form, a slide layout,
 * and an optional Cm version it is limited to. Gson writes each constant through Adapter as that
 * number, and reading it back maps the number to its constant through get.
 */
package com.ralvalor.newsinslow.cm.profile;

import android.support.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralvalor.newsinslow.R;
import com.ralvalor.newsinslow.cm.Cm;

import java.lang.reflect.Type;

public enum AgreementType {
    /**
     * Setup and SetupActivity walk values() in declared order, so slides follow this order rather
     * than num. SetupSlideAgreement saves the ordinal, so reordering these constants changes which
     * type a restored slide gets.
     */
    RULES_ROLE_PLAY(30, R.layout.slide_intro_roleplay, Cm.Version.Intermediate),
    RULES_CONVERSATION(40, R.layout.slide_intro_conversation, null),
    LEGAL(20, R.layout.slide_intro_legal, null),
    DOB(10, R.layout.slide_intro_dob, null);

    private final int num;
    private final int slide;
    private final Cm.Version version;

    AgreementType(int num, int slideLayoutId, Cm.Version version) {
        this.num = num;
        slide = slideLayoutId;
        this.version = version;
    }

    AgreementType(int num, int slideLayoutId) {
        this(num, slideLayoutId, null);
    }

    /**
     * A constant with no version applies to every version; one with a version applies only to that
     * version. For example, RULES_ROLE_PLAY is irrelevant for any version except Intermediate.
     */
    boolean irrelevant(Cm.Version version) {
        return this.version != null && this.version != version;
    }

    boolean relevant(Cm.Version version) {
        return !irrelevant(version);
    }

    int getSlideLayoutId() {
        return slide;
    }

    /**
     * Linear scan that returns null for a number no constant has, so an unknown number in the JSON
     * deserializes to null.
     */
    @Nullable
    static AgreementType get(int num) {
        for (AgreementType type : values())
            if (type.num == num)
                return type;
        return null;
    }

    public static class Adapter implements JsonSerializer<AgreementType>, JsonDeserializer<AgreementType> {
        @Override
        public AgreementType deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            return AgreementType.get(json.getAsInt());
        }

        @Override
        public JsonElement serialize(AgreementType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.num);
        }
    }
}
