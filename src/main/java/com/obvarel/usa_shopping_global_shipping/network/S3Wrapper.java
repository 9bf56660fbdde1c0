/*
 * Uploads files to Amazon S3 through one lazily created client whose credentials come from Cognito
 * via SnappiiIdentityProvider. uploadFile sends a public-read PUT, turns SDK progress events into
 * calls on an optional UploadProgressListener, wraps client failures as IOException and returns
 * the object's URL.
 */
package com.obvarel.usa_shopping_global_shipping.network;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCognitoIdentityProvider;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;

class S3Wrapper {
	private static final String TAG = S3Wrapper.class.getSimpleName();

	private static S3Wrapper instance = null;

	private AWSCredentialsProvider credentialsProvider;
	private AmazonS3Client s3Client = null;

	/**
	 * The null test outside the lock skips synchronization once the instance exists; the test
	 * inside stops two threads that both saw null from each building a client.
	 */
	public static S3Wrapper getInstance() {
		if (instance == null) {
			synchronized (S3Wrapper.class) {
				if (instance == null)
					instance = new S3Wrapper();
			}
		}
		return instance;
	}

	private S3Wrapper() {
		String accountId = "<AWS_ACCOUNT_ID>";
		String identityPoolId = "<COGNITO_IDENTITY_POOL_ID>";
		String unauthenticatedRole = "<UNAUTH_ROLE_ARN>";
		String authenticationRole = "<AUTH_ROLE_ARN>";

		// The identity provider gets its token through the shared NewSnappiiRequestor; the
		// credentials provider pairs it with the unauthenticated and authenticated role values,
		// and the S3 client signs requests with those credentials.
		AWSCognitoIdentityProvider snappiiIdentityProvider = new SnappiiIdentityProvider(accountId, identityPoolId, NewSnappiiRequestor.getSharedInstance());

		credentialsProvider = new CognitoCredentialsProvider(snappiiIdentityProvider, unauthenticatedRole, authenticationRole);
		s3Client = new AmazonS3Client(credentialsProvider);
	}

	public URL uploadFile(String bucketName, String fileKey, File file, final UploadProgressListener progressListener) throws IOException {
		Log.i(TAG, "Uploading file: " + (file != null ? file.getAbsolutePath() : "file is null"));
		// Total passed as the second argument of each progress-changed callback.
		final long dataSize = file.length();

		final PutObjectRequest putRequest = new PutObjectRequest(bucketName, fileKey, file);
		// The public-read canned ACL grants anonymous read access to the stored object.
		putRequest.withCannedAcl(CannedAccessControlList.PublicRead);

		if (progressListener != null) {
			putRequest.setGeneralProgressListener(new ProgressListener() {
				// Running total for this request; each event outside the three named codes adds
				// its byte count.
				private long allTransferedBytes = 0;

				@Override
				public void progressChanged(ProgressEvent progressEvent) {
					switch (progressEvent.getEventCode()) {
						case ProgressEvent.STARTED_EVENT_CODE:
							progressListener.uploadEvent(UploadProgressListener.UploadEvent.STARTED);
							break;
						case ProgressEvent.COMPLETED_EVENT_CODE:
							progressListener.uploadEvent(UploadProgressListener.UploadEvent.FINISHED);
							break;
						case ProgressEvent.CANCELED_EVENT_CODE:
							progressListener.uploadEvent(UploadProgressListener.UploadEvent.CANCELED);
							break;
						default:
							// For a 1000-byte file, events of 100 then 250 bytes report (100,
							// 1000) then (350, 1000).
							allTransferedBytes += progressEvent.getBytesTransferred();
							progressListener.uploadProgressChanged(allTransferedBytes, dataSize);
							break;
					}
				}
			});
		}

		try {
			s3Client.putObject(putRequest);
		} catch (AmazonClientException e) {
			throw new IOException("Cannot upload file", e);
		}

		return s3Client.getUrl(bucketName, fileKey);
	}
}
