/*
 * Response whose list field holds the Template objects returned by a query.
 */
package com.bradaria.motupai.mode.response;

import com.bradaria.motupai.mode.Template;

import java.util.List;

public class TempQueryResponse extends BaseResponse {

    public List<Template> list;

}
