/*
 * Response carrying a task id and a template id, both as strings.
 */
package com.bradaria.motupai.mode.response;

public class PreviewTaskResponse extends BaseResponse {

    public String task_id;
    public String template_id;
}
